/*
 * Runs a search through the search client with a query, type list, filters, teams string and
 * result limit, returning one SearchResult observable.
 */
package io.zalderel.droid.beacon.domain.other;

import io.zalderel.droid.beacon.data.cloud.client.SearchClient;
import io.zalderel.droid.beacon.domain.UseCase;
import io.zalderel.droid.beacon.entities.SearchResult;

import rx.Observable;

public class SearchUseCase implements UseCase<SearchResult>{

    private SearchClient client = new SearchClient();

    private String query;
    private String[] types;
    private String filters;
    private String teams;
    private int limit;

    public SearchUseCase(String query, String filters, String teams, String[] types, int limit ) {

        this.query = query;
        this.types = types;
        this.filters = filters;
        this.teams = teams;
        this.limit = limit;

    }

    @Override
    public Observable<SearchResult> execute() {

        // The client takes types second and limit before teams. That order differs from the
        // constructor's, so a change to either signature must keep these arguments aligned.
        return client.getSearch(this.query, this.types, this.filters, this.limit, this.teams);

    }
}
