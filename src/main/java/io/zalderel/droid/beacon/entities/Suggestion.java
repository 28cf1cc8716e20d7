/*
 * Common view that User and other result kinds implement: one of the four type constants, display
 * text, a location and a result id.
 */
package io.zalderel.droid.beacon.entities;

public interface Suggestion {

    String SUGGESTION_TYPE_USER = "SUGGESTION_TYPE_USER";
    String SUGGESTION_TYPE_FACILITY = "SUGGESTION_TYPE_FACILITY";
    String SUGGESTION_TYPE_REPORT = "SUGGESTION_TYPE_REPORT";
    String SUGGESTION_TYPE_PLACE = "SUGGESTION_TYPE_PLACE";

    String getSuggestionType();

    String getSuggestionText();

    ILocation getSuggestionLocation();

    String getResultId();

}
