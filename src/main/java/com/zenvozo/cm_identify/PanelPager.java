/*
 * Shows identify results for a map point in a sliding-up panel, one InfoPanel page per detected
 * row. onCreateView reads arguments or saved state, builds the views, picks a starting state and
 * then wires the listeners, in that order. There are three starting states: restored rows, a
 * single stored row, or a bare point shown as coordinates with an action menu. Later results from
 * onIdentify or onShowObject go through invalidatePanel, which either rebuilds the pager and
 * anchors the panel, or locks the panel and shows the coordinates and menu. Geometry callbacks,
 * page selection and panel sliding reach the current page through the adapter's map from position
 * to fragment, while detectRows, adapter and geoPointClick are shared by all of these paths.
 */
package com.zenvozo.cm_identify;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.LayoutDirection;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvozo.ade.ui.screen.Fragment;
import com.zenvozo.ade.ui.screen.Layout;
import com.zenvozo.ade.ui.view.pager.ViewPager;
import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.MapCamera;
import com.zenvozo.cm_basic.CMBasic;
import com.zenvozo.cm_coordinates.CoordinateTypeManager;
import com.zenvozo.cm_feature_info.FeatureInfoInteractor;
import com.zenvozo.cm_share_coordinates.ShareCoordinates;
import com.zenvozo.cmstandard_creation_info.UIFeatureCreationState;
import com.zenvozo.cmstandard_feature_info.InfoPanel;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives identify results as IdentifyListener, and receives geometry edits as GeometryListener,
 * passing them on to the current page. As the target-action Handler it has useAsTarget(Void),
 * which repeats the menu's navigate action.
 */
@Layout(layoutName = "frg_panel_pager")
public class PanelPager extends com.zenvozo.ade.ui.screen.Fragment implements IdentifyListener, GeometryListener,
								   com.zenvozo.carrymap.controls.core.action.model.AddTargetAction
										  .Handler<Void>
{
	/**
	 * Each key is the class simple name followed by a suffix, for example "PanelPager" +
	 * "key_bundle_geo_point". The same keys are used for arguments and for saved state.
	 */
	public static final String KEY_BUNDLE_GEO_POINT =
									   PanelPager.class.getSimpleName() + "key_bundle_geo_point";
	public static final String KEY_BUNDLE_STORE_ROW =
									   PanelPager.class.getSimpleName() + "key_bundle_store_row";
	public static final String KEY_BUNDLE_CREATION_UISTATE =
									   PanelPager.class.getSimpleName() +
									   "key_bundle_creation_uistate";
	public static final String KEY_BUNDLE_CREATION_DRAWING_TYPE =
									   PanelPager.class.getSimpleName() +
									   "key_bundle_creation_drawing_type";
	/**
	 * Read only from saved state; readArguments never looks for it in the arguments bundle.
	 */
	public static final String KEY_BUNDLE_DETECT_ROWS =
									   PanelPager.class.getSimpleName() + "key_bundle_detect_rows";
	private final static String TAG = "PanelPager";

	/**
	 * Non-null while subscribed to ACTION_START_DRAW. subscribe() skips when it is set, and
	 * onDestroyView clears it so the next view subscribes again.
	 */
	@Nullable
	private com.zenvozo.carrymap.sdk.IObservable.ISubscription notificationsSub;
	/**
	 * Kept so that onDestroyView removes the same instance that setListeners added.
	 */
	private SlidingUpPanelLayout.PanelSlideListener slideListener;

	/**
	 * The point the panel describes; it may be null. It is shown as coordinates and sent with the
	 * marker, target, add-object and identify notifications.
	 */
	private com.zenvozo.carrymap.sdk.geometry.GeoPoint geoPointClick;

	@Nullable private TabLayout tabLayout;

	@Nullable private ViewPager pager;

	@Nullable private ImageView tabRight;

	@Nullable private ImageView tabLeft;

	@Nullable private ProgressBar bar;

	@Nullable private PanelPresenter presenter;

	@Nullable private com.zenvozo.cm_row.StoreRow storeRow;

	/**
	 * Passed into every InfoPanel the adapter creates. It is set true by the bare-point branch of
	 * postFindViews and overwritten by onShowObject.
	 */
	private boolean isFromSearch = false;

	/**
	 * Null until rows are shown. Each call to invalidatePanel with non-empty rows replaces it.
	 */
	private PanelFragmentPagerAdapter adapter;

	/**
	 * Rows currently paged, where a list index equals the pager position. The scroll-idle handler
	 * uses this to pick the geometry to flash, and the whole list is written to saved state.
	 */
	private List<com.zenvozo.carrymap.sdk.detected.DetectRow> detectRows = new ArrayList<>();

	//default creation state
	private com.zenvozo.cmstandard_creation_info.FeatureCreation.UIState creationUIState =
			com.zenvozo.cmstandard_creation_info.FeatureCreation.UIState.INFO;
	/**
	 * Both creation values are wrapped in a UIFeatureCreationState for each new page. Arguments or
	 * saved state may override them.
	 */
	private com.zenvozo.cmstandard_creation_info.FeatureCreation.DrawingType creationDrawingType =
			com.zenvozo.cmstandard_creation_info.FeatureCreation.DrawingType.STRAIGHT_LINE;

	@Nullable private View rootView;

	/**
	 * Container of the coordinate text. A tap cycles the coordinate type and a long press reports
	 * the text.
	 */
	@Nullable private View cordView;

	@Nullable private CoordinateTypeManager coordinateTypeManager;

	@Nullable private TextView cordTextView;

	@Nullable private RelativeLayout panelView;

	@Nullable private ImageView shareCoords;

	/**
	 * Created in postFindViews. It is shared by every InfoPanel page and by the share button.
	 */
	@Nullable private com.zenvozo.cm_share_coordinates.IShareCoordinatesInput shareCoordinates;
	/**
	 * setMenuItems chains its children horizontally with constraints.
	 */
	@Nullable private ConstraintLayout menuView;
	@Nullable private View menuTopBorder;
	@Nullable private View menuBottomBorder;
	@Nullable private TextView nothingFoundView;

	/**
	 * findViews must run before postFindViews and setListeners, because both dereference the views
	 * directly. readArguments must run first, because postFindViews branches on the fields it
	 * fills.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		readArguments(savedInstanceState);
		findViews(inflater, container);
		postFindViews();
		setListeners();
		return rootView;
	}

	/**
	 * Casts the host activity on every call, so an activity that is not a FeatureInfo.IActivity
	 * fails here with ClassCastException.
	 */
	@NonNull
	private com.zenvozo.carrymap.controls.ui.panel.PanelHelper getPanelHelper()
	{
		return ((com.zenvozo.cm_feature_info.FeatureInfo.IActivity) getCastActivity())
					  .getFeatureInfoPanelHelper();
	}

	/**
	 * Highlights the geometry on the map with a duration argument of 1500. Any exception, such as
	 * no map view being found, is swallowed, so flashing is best effort.
	 */
	private void flash(@Nullable com.zenvozo.carrymap.sdk.geometry.Geometry geometry)
	{
		try {
			com.zenvozo.carrymap.sdk.view.map.MapView mapView =
					com.zenvozo.cm_identify.CMIdentifyKt.getMapView(getCastActivity());
			mapView.flash(geometry, 1500);
		} catch (Exception ignore) {}
	}

	/**
	 * Inflates the layout and stores every view reference. It also assigns the arrow, switcher and
	 * share icons: marked_arrow(true) for the left arrow and marked_arrow(false) for the right
	 * one.
	 */
	@SuppressLint("ClickableViewAccessibility")
	protected void findViews(LayoutInflater inflater, ViewGroup container)
	{
		rootView = inflater.inflate(com.zenvozo.cm_identify.R.layout.frg_panel_pager, container, false);
		pager = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_view);
		tabLayout = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_tab_layout);
		tabLeft = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_tab_left);
		// The arrows' parent is forced to left-to-right, so the left arrow stays on the left under
		// right-to-left locales. The layout must place tabLeft inside a LinearLayout or this cast
		// throws.
		LinearLayout parent = (LinearLayout) tabLeft.getParent();
		parent.setLayoutDirection(LayoutDirection.LTR);
		tabLeft.setImageDrawable(com.zenvozo.cm_icons.DefaultIcons.marked_arrow(true));
		tabRight = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_tab_right);
		tabRight.setImageDrawable(com.zenvozo.cm_icons.DefaultIcons.marked_arrow(false));
		bar = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_progress);
		nothingFoundView = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_pager_nothing_found);
		panelView = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_view);
		cordView = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_view_cord);
		((ImageView) cordView.findViewById(
				 com.zenvozo.cm_identify.R.id.frg_panel_pager_cord_icon))
				.setImageDrawable(com.zenvozo.cm_icons.MapIconName.img_search_location.coordinates_bar());
		((ImageView) cordView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_arrows))
				.setImageDrawable(com.zenvozo.cm_icons.DefaultIcons.switcher());
		cordTextView = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_txt_cord);
		menuView = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_menu);
		menuTopBorder = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_menu_top_border);
		menuBottomBorder = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_menu_bot_border);

		shareCoords = rootView.findViewById(com.zenvozo.cm_identify.R.id.frg_panel_pager_share);
		shareCoords.setImageDrawable(
				com.zenvozo.cm_icons.MapIconName.img_action_share.coordinates_bar());
	}

	/**
	 * Without a context this returns early, leaving presenter, coordinateTypeManager and
	 * shareCoordinates null. Otherwise it locks the panel first, and only the branches that show
	 * pages unlock it.
	 */
	protected void postFindViews()
	{
		Context context = getContext();
		if (context == null) { return; }

		coordinateTypeManager = CoordinateTypeManager.INSTANCE;
		shareCoordinates = new ShareCoordinates();
		presenter = new PanelPresenter();
		getPanelHelper().lockPanel();
		getPanelHelper().setHideWithFling(true);
		// Restored rows take priority, and invalidatePanel rebuilds the pages from them.
		if (detectRows != null && !detectRows.isEmpty()) {
			invalidatePanel(detectRows, true);
		}
		else if (storeRow != null && detectRows != null)
		{
			// A stored row with no geodatabase row turns off hide-with-fling. A row that does
			// exist is disposed straight away, since it is only checked here.
			com.zenvozo.carrymap.sdk.geodatabase.Row r = storeRow.getRow();
			if (r == null)
			{
				getPanelHelper().setHideWithFling(false);
			}
			else
			{
				r.dispose();
			}

			// detectRows is empty in this branch, so the pager gets exactly one page, the stored
			// row.
			detectRows.add(storeRow);
			bar.setVisibility(View.GONE);

			// The hint is shown once per stored row; the flag is cleared on the row itself.
			if (storeRow.getShouldHintUser())
			{
				Toast.makeText(getContext(),
						getString(com.zenvozo.cm_identify.R.string.create_geometry),
						Toast.LENGTH_SHORT).show();
				storeRow.setShouldHintUser(false);
			}
			adapter = new PanelFragmentPagerAdapter(getChildFragmentManager(), detectRows);
			pager.setAdapter(adapter);
			tabLayout.setupWithViewPager(pager);
			getPanelHelper().unlockPanel();
		}
		else if (geoPointClick != null) {
			// No rows: this shows the nothing-found view with coordinates and a menu. The menu is
			// GeoNavigate (unless the spatial reference is unknown), then CreateHere, then
			// ShowAll, and unlike the empty case in invalidatePanel it does not check the lite
			// flag.
			isFromSearch = true;
			setCoordinates(geoPointClick);
			nothingFoundView.setVisibility(View.VISIBLE);
			boolean isUnknownSR = isUnknownSR();
			menuTopBorder.setVisibility(View.VISIBLE);
			menuBottomBorder.setVisibility(View.VISIBLE);
			List<com.zenvozo.cm_feature_info.MenuItem> menuItems = new ArrayList<>();
			if (!isUnknownSR) menuItems.add(com.zenvozo.cm_feature_info.MenuItem.GeoNavigate);
			menuItems.add(com.zenvozo.cm_feature_info.MenuItem.CreateHere);
			menuItems.add(com.zenvozo.cm_feature_info.MenuItem.ShowAll);
			setMenuItems(menuItems);
			cordView.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the bar's space in the layout, whereas the other branches use GONE.
			bar.setVisibility(View.INVISIBLE);
		}
		// Reached in every branch once a context exists, so the panel body is always the initial
		// drag view.
		getPanelHelper().setDragView(panelView);
	}

	/**
	 * Starts as true, and a null map state or any exception keeps it true. Callers therefore hide
	 * GeoNavigate whenever the map's spatial reference cannot be read.
	 */
	private boolean isUnknownSR()
	{
		boolean isUnknownMapSR = true;
		try
		{
			com.zenvozo.carrymap.sdk.view.map.MapView mapView =
					com.zenvozo.cm_identify.CMIdentifyKt.getMapView(getCastActivity());
			com.zenvozo.carrymap.sdk.map.MapState mapState = mapView.getMapState();
			if (mapState == null)
			{
				isUnknownMapSR = true;
			}
			else
			{
				isUnknownMapSR = mapState.getSpatialReference().isUnknown();
			}
		} catch (Exception ignore)
		{   }
		return isUnknownMapSR;
	}

	/**
	 * Assumes findViews has filled every view, and ends by subscribing to draw notifications.
	 */
	protected void setListeners()
	{
		// Copies the point's coordinates only when no stored row is shown.
		// presenter.setCoordinates returns two strings that are joined as "first, second". A null
		// result consumes the press without copying anything.
		panelView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override public boolean onLongClick(View v)
			{
				Context context = getContext();
				if (context == null) { return false; }

				if (storeRow == null)
				{
					String[] location = presenter.setCoordinates(geoPointClick,
							com.zenvozo.cm_basic.CMBasic.getSettings().getCoordinatesSystem()
									.getMainWKID());
					if (location == null) { return true; }

					ClipboardManager clipboard =
							(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData =
							ClipData.newPlainText("", location[0] + ", " + location[1]);
					if (clipboard != null)
					{
						clipboard.setPrimaryClip(clipData);
						Toast.makeText(context, com.zenvozo.cm_identify.R.string.value_copied,
								Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});

		pager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			// With three pages, position 0 hides the left arrow and position 2 hides the right
			// arrow. A single page hides the right arrow because the count is below 2. The page
			// fragment is told only if getItem has already registered it.
			@Override public void onPageSelected(int position)
			{
				tabLeft.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
				tabRight.setVisibility(adapter.getCount() >= 2 && position != adapter.getCount() -
													  1 ? View.VISIBLE : View.INVISIBLE);
				InfoPanel fragment = adapter.getRegisteredFragment(position);
				if (fragment != null)
				{
					fragment.didSelectInPager();
				}
			}

			// Once paging settles, the panel's scroll and drag views are pointed at the current
			// page and that row's geometry is flashed. A missing fragment or an out-of-range index
			// throws, and the exception is swallowed.
			@Override public void onPageScrollStateChanged(int state)
			{
				if (state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE)
				{
					try
					{
						getPanelHelper().setScrollableView(
								adapter.getRegisteredFragment().getIdentifyView());
						getPanelHelper().setDragView(
								adapter.getRegisteredFragment().getShortContent());

						Geometry geometry =
								detectRows.get(pager.getCurrentItem()).getGeometry();
						if (geometry != null)
						{
							flash(geometry);
						}
					} catch (Exception ignore) {}
				}
			}
		});

		// Collapse and expand rebind the drag and scroll views to the current page, or use the
		// root view as the drag view when no page is registered. Hiding clears the scrollable
		// view.
		getPanelHelper().addSlideListener(slideListener = new SlidingUpPanelLayout.SimplePanelSlideListener()
		{
			@Override public void onPanelCollapsed(View panel)
			{
				try {
					if (adapter != null && adapter.getRegisteredFragment() != null) {
						getPanelHelper().setDragView(
								adapter.getRegisteredFragment().getShortContent());
						getPanelHelper().setScrollableView(
								adapter.getRegisteredFragment().getIdentifyView());
					} else {
						getPanelHelper().setDragView(rootView);
					}
				} catch (Exception ignore) {}
			}

			@Override public void onPanelExpanded(View panel)
			{
				try {
					// A locked panel is pushed back to collapsed, so it cannot stay expanded.
					if (getPanelHelper().isLocked()) { getPanelHelper().collapse(); }
					if (adapter != null && adapter.getRegisteredFragment() != null) {
						getPanelHelper().setScrollableView(
								adapter.getRegisteredFragment().getIdentifyView());
						getPanelHelper().setDragView(
								adapter.getRegisteredFragment().getShortContent());
					} else {
						getPanelHelper().setDragView(rootView);
					}
				} catch (Exception ignore) {}
			}

			@Override public void onPanelHidden(View panel)
			{
				try
				{
					getPanelHelper().setScrollableView(null);
				} catch (Exception ignore) {}
			}
		});

		// next() receives whether the system coordinate alias is non-empty, which matches
		// setCoordinates skipping METERS when the alias is empty. The shared manager keeps the new
		// type, and then the text is redrawn.
		cordView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				Context context = getContext();
				if (context == null) { return; }

				com.zenvozo.cm_settings_basic.ISettings.CoordinatesSystem cs = com.zenvozo.cm_basic.CMBasic.getSettings().getCoordinatesSystem();
				CoordinateTypeManager.CoordinateType coordinateType = coordinateTypeManager.getCoordinateType();
				coordinateType = coordinateType.next(!cs.getSystemCoordinateAlias().isEmpty());
				coordinateTypeManager.setCoordinateType(coordinateType);
				setCoordinates(geoPointClick);
			}
		});

		// Passes the displayed text to the interactor, and the toast shows whatever text it
		// returns. Without a context or text view, the press is not consumed.
		cordView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override public boolean onLongClick(View v)
			{
				Context context = getContext();
				if (context != null && cordTextView != null)
				{
					FeatureInfoInteractor interactor = new FeatureInfoInteractor();
					String coordinatesText =
							interactor.featureInfoInteractorCopyCoordinatesText(
									cordTextView.getText().toString());

					Toast.makeText(context,
							getString(com.zenvozo.cm_identify.R.string.value_copied) + ": " +
							coordinatesText, Toast.LENGTH_SHORT).show();
					return true;
				}
				return false;
			}
		});

		// Opens the share dialog with the displayed text and the point, but only when the parent
		// fragment manager yields a share accessory.
		shareCoords.setOnClickListener(view ->
		{
			com.zenvozo.cm_share.IShareAccessory shareAccessory =
					com.zenvozo.cm_identify.CMIdentifyKt.getShareAccessory(getParentFragmentManager());
			if (shareAccessory != null)
			{
				shareCoordinates.shareCoordinatesOpenDialog(shareAccessory,
						cordTextView.getText().toString(), geoPointClick);
			}
		});

		// Selects the previous tab. Nothing happens at position 0, or when no tab is selected,
		// which gives -1.
		tabLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				int position = tabLayout.getSelectedTabPosition();
				if (position < 1) { return; }
				TabLayout.Tab tab = tabLayout.getTabAt(position - 1);
				if (tab != null) { tab.select(); }
			}
		});

		// Selects the next tab; with three pages at position 1, tab 2 is selected. Nothing happens
		// with fewer than two pages or on the last page.
		tabRight.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				int position = tabLayout.getSelectedTabPosition();
				int pageCount = adapter.getCount();
				if (pageCount < 2) { return; }
				int last = pageCount - 1;
				if (position == last) { return; }
				TabLayout.Tab tab = tabLayout.getTabAt(position + 1);
				if (tab != null) { tab.select(); }
			}
		});

		subscribe();
	}

	/**
	 * An arguments bundle wins outright, and saved state is read only when there are no arguments
	 * at all. Only the saved-state path restores detect rows.
	 */
	private void readArguments(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			if (bundle.containsKey(KEY_BUNDLE_GEO_POINT))
			{
				geoPointClick = (com.zenvozo.carrymap.sdk.geometry.GeoPoint)
										bundle.getSerializable(KEY_BUNDLE_GEO_POINT);
			}
			if (bundle.containsKey(KEY_BUNDLE_STORE_ROW))
				storeRow =
						(com.zenvozo.cm_row.StoreRow) bundle.getSerializable(KEY_BUNDLE_STORE_ROW);
			if (bundle.containsKey(KEY_BUNDLE_CREATION_UISTATE))
			{
				creationUIState = (com.zenvozo.cmstandard_creation_info.
										   FeatureCreation.UIState) bundle.getSerializable(
						KEY_BUNDLE_CREATION_UISTATE);
			}
			if (bundle.containsKey(KEY_BUNDLE_CREATION_DRAWING_TYPE))
			{
				creationDrawingType = (com.zenvozo.cmstandard_creation_info.FeatureCreation.
											   DrawingType) bundle.getSerializable(
						KEY_BUNDLE_CREATION_DRAWING_TYPE);
			}
		}
		else if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(KEY_BUNDLE_GEO_POINT))
			{
				geoPointClick = (com.zenvozo.carrymap.sdk.geometry.GeoPoint)
										savedInstanceState.getSerializable(KEY_BUNDLE_GEO_POINT);
			}
			if (savedInstanceState.containsKey(KEY_BUNDLE_STORE_ROW))
				storeRow =
						(com.zenvozo.cm_row.StoreRow) savedInstanceState.getSerializable(KEY_BUNDLE_STORE_ROW);
			if (savedInstanceState.containsKey(KEY_BUNDLE_CREATION_UISTATE))
			{
				creationUIState = (com.zenvozo.cmstandard_creation_info.FeatureCreation.UIState)
										  savedInstanceState.getSerializable(
												  KEY_BUNDLE_CREATION_UISTATE);
			}
			if (savedInstanceState.containsKey(KEY_BUNDLE_CREATION_DRAWING_TYPE))
			{
				creationDrawingType = (com.zenvozo.cmstandard_creation_info.FeatureCreation.
											   DrawingType) savedInstanceState.getSerializable(
						KEY_BUNDLE_CREATION_DRAWING_TYPE);
			}
			if (savedInstanceState.containsKey(KEY_BUNDLE_DETECT_ROWS))
			{
				// Unchecked cast of whatever list onSaveInstanceState stored under this key.
				detectRows =
						(List<com.zenvozo.carrymap.sdk.detected.DetectRow>) savedInstanceState.
																					   getSerializable(
								KEY_BUNDLE_DETECT_ROWS);
			}
		}
	}

	/**
	 * A null point leaves the text unchanged. If METERS is selected but the system alias is empty,
	 * the type advances with next(false) and the shared manager stores it. Requires
	 * coordinateTypeManager from postFindViews.
	 */
	private void setCoordinates(com.zenvozo.carrymap.sdk.geometry.GeoPoint geoPoint)
	{
		if (geoPoint == null) { return; }
		CoordinateTypeManager.CoordinateType coordinateType = coordinateTypeManager.getCoordinateType();
		com.zenvozo.cm_settings_basic.ISettings.CoordinatesSystem cs = CMBasic.getSettings().getCoordinatesSystem();
		if (coordinateType == CoordinateTypeManager.CoordinateType.METERS &&
			cs.getSystemCoordinateAlias().isEmpty()) {
			coordinateType = coordinateType.next(false);
			coordinateTypeManager.setCoordinateType(coordinateType);
		}
		cordTextView.setText(com.zenvozo.cm_identify.CMIdentify.Companion.getCoordinates(geoPoint, coordinateType, cs));
	}

	/**
	 * Broadcasts a marker request, and is skipped when the fragment is detached or the point is
	 * null.
	 */
	private void putMarker(com.zenvozo.carrymap.sdk.geometry.GeoPoint gp)
	{
		if (getActivity() == null || gp == null) { return; }
		new com.zenvozo.cmstandard_feature_info.Notifications.ACTION_PUT_MARKER().send(gp);
	}

	/**
	 * Has no effect while a subscription is held. On ACTION_START_DRAW that carries a store row,
	 * the adapter narrows the pages to that row. The callback returns null as its result.
	 */
	private void subscribe()
	{
		if (notificationsSub == null)
		{
			notificationsSub = com.zenvozo.broadcast.NotificationCenter.INSTANCE.subscribe(
					new Class[] {
							com.zenvozo.cmstandard_feature_info.Notifications.ACTION_START_DRAW.class
					},
					notification ->
					{
						if (notification instanceof com.zenvozo.cmstandard_feature_info
																	.Notifications.ACTION_START_DRAW)
						{
							com.zenvozo.cm_row.StoreRow storeRow =
									((com.zenvozo.cmstandard_feature_info.Notifications.
											   ACTION_START_DRAW) notification).getInfo().getStoreRow();
							if (storeRow != null) { adapter.startEditing(storeRow); }
						}
						return null;
					});
		}
	}

	@Override public void onDestroyView()
	{
		if (notificationsSub != null)
		{
			notificationsSub.unsubscribe();
			notificationsSub = null;
		}
		// postFindViews locks the panel and setListeners adds the slide listener, so both are undone
		// here so they do not outlive this view.
		getPanelHelper().unlockPanel();
		getPanelHelper().removeSlideListener(slideListener);
		super.onDestroyView();
	}

	/**
	 * Creates the presenter if postFindViews has not, and invalidatePanel does nothing until the
	 * view and pager exist.
	 */
	@Override
	public void onIdentify(List<com.zenvozo.carrymap.sdk.detected.DetectRow> rows,
			com.zenvozo.carrymap.sdk.geometry.GeoPoint geoPoint, boolean isNeedCenter)
	{
		geoPointClick = geoPoint;
		if (presenter == null) { presenter = new PanelPresenter(); }
		invalidatePanel(rows, isNeedCenter);
	}

	/**
	 * Shows a single page for the given row. The marker is placed here, and invalidatePanel places
	 * it again if the row has geometry.
	 */
	@Override
	public void onShowObject(com.zenvozo.carrymap.sdk.detected.DetectRow row,
			com.zenvozo.carrymap.sdk.geometry.GeoPoint geoPoint, boolean isFromSearch, boolean isNeedCenter)
	{
		this.isFromSearch = isFromSearch;
		geoPointClick = geoPoint;
		putMarker(geoPoint);
		List<com.zenvozo.carrymap.sdk.detected.DetectRow> rows = new ArrayList<>();
		rows.add(row);
		invalidatePanel(rows, isNeedCenter);
	}

	/**
	 * Forwards to the current page; the event is dropped when there is no adapter or the page is
	 * unregistered.
	 */
	@Override public void onGeometryChanged(Geometry geometry, GeoPoint location)
	{
		if (adapter == null) {
			return;
		}
		InfoPanel fragment = adapter.getRegisteredFragment();
		if (fragment == null) { return; }
		fragment.onGeometryChanged(geometry, location);
	}

	/**
	 * Same forwarding rule as onGeometryChanged, for a newly added vertex.
	 */
	@Override public void onNewPointAdded(GeoPoint location, Geometry newGeometry)
	{
		if (adapter == null) {
			return;
		}
		InfoPanel fragment = adapter.getRegisteredFragment();
		if (fragment == null) { return; }
		fragment.onNewPointAdded(location, newGeometry);
	}

	/**
	 * Clears the old items first, so repeated calls replace the menu. Each view's id is the item's
	 * hashCode. The first item is tied to the parent's left edge, and each later item is tied to
	 * the right of the previous one, with the previous one's right tied back to it. The last list
	 * element is tied to the parent's right edge, so [GeoNavigate, CreateHere] forms one chain
	 * across the menu.
	 */
	private void setMenuItems(List<com.zenvozo.cm_feature_info.MenuItem> items)
	{
		menuView.removeAllViews();
		View last = null;
		for (com.zenvozo.cm_feature_info.MenuItem item : items)
		{
			View view = View.inflate(requireContext(),
					com.zenvozo.cm_identify.R.layout.menu_item, null);
			view.setId(item.hashCode());
			androidx.constraintlayout.widget.ConstraintLayout.LayoutParams lp =
					new androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
							new android.view.ViewGroup.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			if (last == null)
			{
				lp.leftToLeft = menuView.getId();
			}
			else {
				lp.leftToRight = last.getId();
				androidx.constraintlayout.widget.ConstraintLayout.LayoutParams lpLast =
						(androidx.constraintlayout.widget.ConstraintLayout.LayoutParams)
								last.getLayoutParams();
				lpLast.rightToLeft = view.getId();
				last.setLayoutParams(lpLast);
			}

			if (item.equals(items.get(items.size() - 1)))
			{
				lp.rightToRight = menuView.getId();
			}
			view.setLayoutParams(lp);
			ImageView imageView = view.findViewById(com.zenvozo.cm_identify.R.id.menu_item_image);
			TextView textView = view.findViewById(com.zenvozo.cm_identify.R.id.menu_item_text);
			imageView.setImageDrawable(item.getImage());
			textView.setText(item.getTextRID());
			view.setOnClickListener(v -> handleMenuItemClick(item));
			menuView.addView(view);
			last = view;
		}
	}

	/**
	 * Menu values other than these three are ignored.
	 */
	private void handleMenuItemClick(com.zenvozo.cm_feature_info.MenuItem menuItem)
	{
		switch (menuItem) {
			case GeoNavigate:
				useAsTarget();
				break;
			case CreateHere:
				createObjectHere();
				break;
			case ShowAll:
				showAll();
				break;
		}
	}

	/**
	 * Does nothing before the context and pager exist. Non-empty rows become new pages. Null or
	 * empty rows switch to the locked coordinates-and-menu state.
	 */
	public void invalidatePanel(List<com.zenvozo.carrymap.sdk.detected.DetectRow> rows, boolean isNeedCenter)
	{
		Context context = getContext();
		if (context == null || pager == null) { return; }

		if (rows != null && !rows.isEmpty())
		{
			// detectRows now refers to the caller's list, while the adapter keeps its own copy.
			detectRows = rows;
			adapter = new PanelFragmentPagerAdapter(getChildFragmentManager(), rows);
			pager.setAdapter(adapter);
			try
			{
				// The marker and flash are used only when the first row has geometry, and
				// exceptions from reading it are swallowed.
				Geometry geometry = rows.get(0).getGeometry();
				if (geometry != null) {
					putMarker(geoPointClick);
					flash(geometry);
				}
			} catch (Exception ignore)
			{   }
			tabLayout.setupWithViewPager(pager);
			bar.setVisibility(View.GONE);
			getPanelHelper().unlockPanel();
			try {
				com.zenvozo.carrymap.sdk.view.map.MapView mapView =
						com.zenvozo.cm_identify.CMIdentifyKt.getMapView(getCastActivity());
				// Recenters only when the map's first child is at y 0, centering is requested and
				// a point is known. The current planar scale is kept, so only the position
				// changes.
				if (mapView.getChildAt(0).getY() == 0 && geoPointClick != null && isNeedCenter) {
					mapView.setMapCamera(new MapCamera(geoPointClick,
							mapView.getMapState().getPlanarScale(), MapCamera.ScaleType.PLANAR), true);
				}
			}
			catch (Exception ignore) {}

			// Asks PanelUtils to move the panel to ANCHORED with a 600L delay argument.
			com.zenvozo.carrymap.controls.ui.panel.PanelUtils.INSTANCE.delayState(getPanelHelper(),
					com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.ANCHORED, null, 600L,
					() -> true);
		}
		else
		{
			// Collapses and locks the panel because there is nothing to page through.
			getPanelHelper().collapse();
			getPanelHelper().lockPanel();
			nothingFoundView.setVisibility(View.VISIBLE);
			menuTopBorder.setVisibility(View.VISIBLE);
			menuBottomBorder.setVisibility(View.VISIBLE);
			setCoordinates(geoPointClick);
			cordView.setVisibility(View.VISIBLE);
			putMarker(geoPointClick);
			List<com.zenvozo.cm_feature_info.MenuItem> menuItems = new ArrayList<>();
			// GeoNavigate is omitted in the lite build or when the spatial reference is unknown,
			// and this menu never has ShowAll.
			boolean showGeoNavigate = !context.getResources().getBoolean(com.zenvozo.cm_identify.R.bool.is_lite_carrymap) && !isUnknownSR();
			if (showGeoNavigate) menuItems.add(com.zenvozo.cm_feature_info.MenuItem.GeoNavigate);
			menuItems.add(com.zenvozo.cm_feature_info.MenuItem.CreateHere);
			setMenuItems(menuItems);
			bar.setVisibility(View.GONE);
		}
	}

	/**
	 * A missing compass only triggers a warning; the target notification is still sent with the
	 * point.
	 */
	public void useAsTarget()
	{
		if (getActivity() == null) { return; }
		if (!com.zenvozo.ade.core.ADE.getPackageManager()
					 .hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_COMPASS)) {
			Toast.makeText(getContext(),
					com.zenvozo.cm_identify.R.string.msg_no_available_inner_compass_for_target,
					Toast.LENGTH_LONG).show();
		}
		new com.zenvozo.cmstandard_feature_info.Notifications.ACTION_ADD_TARGET_FEATURE().send(new com.zenvozo.broadcast.OptionalInfo(geoPointClick));
	}

	/**
	 * Falls back to the stored row's label point when there is no clicked point.
	 */
	private void createObjectHere()
	{
		com.zenvozo.carrymap.sdk.geometry.GeoPoint gPoint = geoPointClick;
		if (geoPointClick == null)
		{
			gPoint = storeRow.getLabelPoint();
		}
		new com.zenvozo.cmstandard_feature_info.Notifications.ADD_OBJECT_HERE().send(gPoint);
	}

	/**
	 * Logs the event, then requests an identify at the point.
	 */
	private void showAll()
	{
		if (getActivity() == null) { return; }
		CMBasic.logEvent("gpkg_prprt_obj_list");
		new com.zenvozo.cmstandard_feature_info.Notifications.ACTION_IDENTIFY().send(new com.zenvozo.broadcast.OptionalInfo(geoPointClick));
	}

	/**
	 * Writes every key that readArguments reads from saved state, including the rows.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_BUNDLE_STORE_ROW, storeRow);
		outState.putSerializable(KEY_BUNDLE_CREATION_UISTATE, creationUIState);
		outState.putSerializable(KEY_BUNDLE_CREATION_DRAWING_TYPE, creationDrawingType);
		outState.putSerializable(KEY_BUNDLE_GEO_POINT, geoPointClick);
		outState.putSerializable(KEY_BUNDLE_DETECT_ROWS, (Serializable) detectRows);
	}

	/**
	 * The Handler entry point. It ignores its argument and repeats useAsTarget().
	 */
	@Override
	public void useAsTarget(Void data)
	{
		if (getActivity() == null) { return; }
		if (!com.zenvozo.ade.core.ADE.getPackageManager()
					 .hasSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_COMPASS)) {
			Toast.makeText(this.getContext(),
					com.zenvozo.cm_identify.R.string.msg_no_available_inner_compass_for_target,
					Toast.LENGTH_LONG).show();
		}
		new com.zenvozo.cmstandard_feature_info.Notifications.ACTION_ADD_TARGET_FEATURE().send(new com.zenvozo.broadcast.OptionalInfo(geoPointClick));
	}

	/**
	 * Pages one InfoPanel per row, and only the current page is resumed. registeredFragments maps
	 * positions to the fragments that getItem created.
	 */
	private class PanelFragmentPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
	{
		private List<com.zenvozo.carrymap.sdk.detected.DetectRow> detectData = new ArrayList<>();

		private SparseArray<InfoPanel> registeredFragments = new SparseArray<>();

		/**
		 * Copies the rows into its own list and resets both arrows to hidden. More than one row
		 * shows the tab strip and the right arrow, since page 0 is selected first, while a single
		 * row leaves the tab strip visibility as it was.
		 */
		PanelFragmentPagerAdapter(androidx.fragment.app.FragmentManager fm,
				@NonNull List<com.zenvozo.carrymap.sdk.detected.DetectRow> tempData)
		{
			super(fm, androidx.fragment.app.FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			detectData.addAll(tempData);
			registeredFragments.clear();
			tabLeft.setVisibility(View.INVISIBLE);
			tabRight.setVisibility(View.INVISIBLE);
			if (getCount() > 1)
			{
				tabLayout.setVisibility(View.VISIBLE);
				tabRight.setVisibility(View.VISIBLE);
			}
		}

		@Override public int getCount()
		{
			return detectData.size();
		}

		/**
		 * After startEditing removes rows, a page whose row is gone returns POSITION_NONE and is
		 * dropped. Other pages move to their row's new index.
		 */
		@Override public int getItemPosition(@NonNull Object object)
		{
			int position = detectData.indexOf(((InfoPanel) object).getDetectRow());
			return position < 0 ? POSITION_NONE : position;
		}

		/**
		 * Keeps only the rows whose oid matches the edited row, then hides the tabs and turns off
		 * swiping. For example, oids [5, 7, 9] with 7 being edited leave [7]: the fragment
		 * registered at 1 is moved to key 0 and those at 0 and 2 are dropped.
		 */
		public void startEditing(com.zenvozo.cm_row.StoreRow row)
		{
			List<com.zenvozo.carrymap.sdk.detected.DetectRow> toRemove = new ArrayList<>();
			for (com.zenvozo.carrymap.sdk.detected.DetectRow detectRow : detectData)
			{
				if (detectRow.getOid() != row.getOid())
				{
					toRemove.add(detectRow);
				}
			}
			detectData.removeAll(toRemove);
			tabLayout.setVisibility(View.GONE);
			tabLeft.setVisibility(View.GONE);
			tabRight.setVisibility(View.GONE);
			SparseArray<InfoPanel> kept = new SparseArray<>();
			for (int i = 0; i < registeredFragments.size(); i++)
			{
				int position = detectData.indexOf(registeredFragments.valueAt(i).getDetectRow());
				if (position >= 0) { kept.put(position, registeredFragments.valueAt(i)); }
			}
			registeredFragments = kept;
			notifyDataSetChanged();

			pager.setEnableSwipe(false);
		}

		/**
		 * Returns null for a position past the end. Otherwise it builds the page from the current
		 * point, search flag, creation state and share helper, then registers it by position.
		 */
		@Override public Fragment getItem(int position)
		{
			if (detectData.size() <= position) return null;
			InfoPanel fragment = InfoPanel.newInstance(detectData.get(position), geoPointClick,
					isFromSearch, new UIFeatureCreationState(creationUIState, creationDrawingType),
					shareCoordinates);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		/**
		 * Delegates to the base class; registration happens only in getItem.
		 */
		@Override @NonNull public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			return super.instantiateItem(container, position);
		}

		public InfoPanel getRegisteredFragment(int position)
		{
			// This checks whether a fragment is registered under the position. SparseArray.get
			// returns null for a position never registered.
			if (registeredFragments.indexOfKey(position) >= 0)
			{
				return registeredFragments.get(position);
			}
			else
			{
				return null;
			}
		}

		/**
		 * Returns the fragment at the pager's current item, or null when nothing is registered or
		 * that position has no entry.
		 */
		public InfoPanel getRegisteredFragment()
		{
			if (registeredFragments.size() != 0)
			{
				return registeredFragments.get(PanelPager.this.pager.getCurrentItem());
			}
			else
			{
				return null;
			}
		}
	}
}
