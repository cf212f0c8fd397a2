/*
 * Serves Android search suggestions and query records through a read-only content provider. For
 * suggestion URIs it loads queries from SearchManager for the typed text and returns at most ten
 * of them in the framework's suggestion columns, leaving out any entry equal to the typed text.
 * Record URIs return their last path segment as a one-column cursor. Insert, delete and update
 * always throw.
 */
package com.zenvozo.cm_search;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zenvozo.carrymap.controls.core.search.SearchManager;

import java.util.ArrayList;
import java.util.List;

public class SearchProvider extends ContentProvider {


    public static final int MAX_SUGGESTION_SIZE = 10;

    public static final String AUTHORITY = "com.zenvozo.cm_search.SearchProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + SearchProvider.class.getName() + "/search");
    public static final String RECORD_MIME_TYPE =
            String.format("%s/vnd.example.search", ContentResolver.CURSOR_ITEM_BASE_TYPE);
    public static final String[] SEARCH_ITEM_COLUMNS = new String[]{"Query"};

    private static final int SEARCH_SUGGEST = 0;
    private static final int GET_RECORD = 1;
    /**
     * Columns read by the framework suggestion UI: a row id, the display text, and the intent data
     * id, which here is also set to the suggestion text.
     */
    private static final String[] SEARCH_SUGGEST_COLUMNS = new String[]{
            BaseColumns._ID,
            android.app.SearchManager.SUGGEST_COLUMN_TEXT_1,
            android.app.SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
    };

    private UriMatcher uriMatcher;
    private SearchManager searchManager;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Both the bare suggest path and one with a trailing segment map to suggestions; the query
        // text itself comes from selectionArgs, not from the path.
        uriMatcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
        uriMatcher.addURI(AUTHORITY, "search/*", GET_RECORD);

        searchManager = new SearchManager(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // Suggestion queries without selectionArgs are rejected, and only the first
                // argument is used.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException(
                            "Selection arguments must be provided for the Uri: " + uri);
                }
                return getSuggestions(selectionArgs[0]);
            case GET_RECORD:
                // Returns the last path segment; e.g. search/river gives a single row holding
                // "river".
                return getQuery(uri.getLastPathSegment());

            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    private Cursor getSuggestions(String query) {
        List<String> suggestions = new ArrayList<>();
        try {
            suggestions.addAll(searchManager.loadQueries(query));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MatrixCursor matrixCursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS);
        // The cap counts loaded positions, not rows added, so a skipped entry still uses one of
        // the ten slots. For example, ten loaded queries with one equal to the typed text give
        // nine rows. Because _ID is the position, ids can skip a number.
        for (int i = 0; i < suggestions.size() && i < MAX_SUGGESTION_SIZE; i++) {
            String word = suggestions.get(i);
            if (!query.equals(word)) {
                matrixCursor.addRow(new Object[]{i, word, word});
            }

        }
        return matrixCursor;
    }


    private Cursor getQuery(String query) {
        MatrixCursor matrixCursor = new MatrixCursor(SEARCH_ITEM_COLUMNS);
        matrixCursor.addRow(new String[]{query});
        return matrixCursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return android.app.SearchManager.SUGGEST_MIME_TYPE;
            case GET_RECORD:
                return RECORD_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
