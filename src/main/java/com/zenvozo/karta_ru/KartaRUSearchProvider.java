/*
 * Declares a search provider that adds nothing to the inherited SearchProvider behaviour.
 */
package com.zenvozo.karta_ru;

import com.zenvozo.cm_search.SearchProvider;

public class KartaRUSearchProvider extends SearchProvider {
}
