/*
 * Holds search highlight data for each searchable field: each field is a list of integer lists,
 * and stops nests one level deeper. Jackson fills an instance through its setters. The nested
 * Builder lets code set fields fluently, and its build passes the address, body, description,
 * first name, last name, title and value into a new instance through those setters.
 */
package com.prividor.android.api;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.List;

public class SearchHighlights extends ResponseObject {

    /**
     * Each field keeps the nested list exactly as delivered and stays null when the response
     * leaves that field out.
     */
    private List<List<Integer>> _address;
    private List<List<Integer>> _body;
    private List<List<Integer>> _description;
    private List<List<Integer>> _firstName;
    private List<List<Integer>> _lastName;
    /**
     * stops is the only field with three levels of list nesting.
     */
    private List<List<List<Integer>>> _stops;
    private List<List<Integer>> _title;
    private List<List<Integer>> _value;

    public SearchHighlights() {
    }

    @JsonGetter
    public List<List<Integer>> getAddress() {
        return _address;
    }

    @JsonGetter
    public List<List<Integer>> getBody() {
        return _body;
    }

    @JsonGetter
    public List<List<Integer>> getDescription() {
        return _description;
    }

    @JsonGetter
    public List<List<Integer>> getFirstName() {
        return _firstName;
    }

    @JsonGetter
    public List<List<Integer>> getLastName() {
        return _lastName;
    }

    @JsonGetter
    public List<List<List<Integer>>> getStops() {
        return _stops;
    }

    @JsonGetter
    public List<List<Integer>> getTitle() {
        return _title;
    }

    @JsonGetter
    public List<List<Integer>> getValue() {
        return _value;
    }

    public void setAddress(List<List<Integer>> address) {
        _address = address;
    }

    public void setBody(List<List<Integer>> body) {
        _body = body;
    }

    public void setDescription(List<List<Integer>> description) {
        _description = description;
    }

    public void setFirstName(List<List<Integer>> firstName) {
        _firstName = firstName;
    }

    public void setLastName(List<List<Integer>> lastName) {
        _lastName = lastName;
    }

    public void setStops(List<List<List<Integer>>> stops) {
        _stops = stops;
    }

    public void setTitle(List<List<Integer>> title) {
        _title = title;
    }

    public void setValue(List<List<Integer>> value) {
        _value = value;
    }

    /**
     * Returns a fresh, empty Builder on every call, so builders never share state.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Prints each field on its own line, and null fields appear as "null".
     */
    @Override
    public String toString() {
        return "SearchHighlight{" + "\n" +
                "value=" + _value + "\n" +
                "address=" + _address + "\n" +
                "firstName=" + _firstName + "\n" +
                "lastName=" + _lastName + "\n" +
                "body=" + _body + "\n" +
                "title=" + _title + "\n" +
                "description=" + _description + "\n" +
                "description=" + _stops + "}";
    }

    /**
     * Every field setter returns this so calls can be chained, for example
     * newBuilder().address(a).body(b).build(). Any field never set remains null on the built
     * object.
     */
    public static final class Builder {
        private List<List<Integer>> _address;
        private List<List<Integer>> _body;
        private List<List<Integer>> _description;
        private List<List<Integer>> _firstName;
        private List<List<Integer>> _lastName;
        private List<List<Integer>> _stops;
        private List<List<Integer>> _title;
        private List<List<Integer>> _value;

        public Builder address(List<List<Integer>> address) {
            this._address = address;
            return this;
        }

        public Builder body(List<List<Integer>> body) {
            this._body = body;
            return this;
        }

        /**
         * Creates a new SearchHighlights on each call, so one builder can produce several objects
         * that share the same list references.
         */
        public SearchHighlights build() {
            SearchHighlights highlights = new SearchHighlights();
            highlights.setAddress(_address);
            highlights.setBody(_body);
            highlights.setDescription(_description);
            highlights.setFirstName(_firstName);
            highlights.setLastName(_lastName);
            highlights.setTitle(_title);
            highlights.setValue(_value);
            return highlights;
        }

        public Builder description(List<List<Integer>> description) {
            this._description = description;
            return this;
        }

        public Builder firstName(List<List<Integer>> firstName) {
            this._firstName = firstName;
            return this;
        }

        public Builder lastName(List<List<Integer>> lastName) {
            this._lastName = lastName;
            return this;
        }

        public Builder stops(List<List<Integer>> stops) {
            this._stops = stops;
            return this;
        }

        public Builder title(List<List<Integer>> title) {
            this._title = title;
            return this;
        }

        public Builder value(List<List<Integer>> value) {
            this._value = value;
            return this;
        }
    }
}
