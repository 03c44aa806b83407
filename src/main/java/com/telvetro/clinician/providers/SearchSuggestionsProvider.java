/*
 * Keeps recent search queries as suggestions, using its own class name as the provider authority.
 */
package com.telvetro.clinician.providers;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionsProvider() {
        setupSuggestions("com.telvetro.clinician.providers.SearchSuggestionsProvider", DATABASE_MODE_QUERIES);
    }
}
