package app.cache.query;

import com.prividor.android.contacts.ContactNameField;

/** Options describing a query: its name, sort order, ids, limit, threshold and priority. */
public final class QueryOptions {

  private final String name;
  private final ContactNameField sortOrder;
  private final Integer limit;
  /**
   * The array is kept as given, so later changes to the caller's array show through getIds.
   */
  private final long ids[];
  private final Integer threshold;
  private final Integer priority;

  /**
   * Constructor accepting a builder instance for object construction.
   *
   * @param builder configuration builder
   */
  public QueryOptions(Builder builder) {
    // Values are copied once here, so later builder calls don't change this instance, apart from
    // the shared ids array.
    name = builder.name;
    limit = builder.limit;
    ids = builder.ids;
    sortOrder = builder.sortOrder;
    threshold = builder.threshold;
    priority = builder.priority;
  }

  /**
   * Method returns new instance of {@link Builder} class.
   *
   * @return {@link Builder} instance
   */
  public static Builder builder() {
    return new Builder();
  }

  public Integer getLimit() {
    return limit;
  }

  public ContactNameField getSortOrder() {
    return sortOrder;
  }

  public long[] getIds() {
    return ids;
  }

  public Integer getThreshold() {
    return threshold;
  }

  public Integer getPriority() {
    return priority;
  }

  public String getName() {
    return name;
  }

  /** Builder for the {@link QueryOptions} class. */
  public static final class Builder {
    private String name;
    /**
     * Defaults are limit 5 and threshold 3. Null ids means no ids were set.
     */
    private Integer limit = 5;
    private ContactNameField sortOrder;
    private long ids[] = null;
    private Integer threshold = 3;
    /**
     * Initialized from limit, so the default priority is 5.
     */
    private Integer priority = limit;

    /** Default constructor. */
    public Builder() {}

    /**
     * Constructor that sets the name and sort order, leaving the other values at their defaults.
     *
     * @param name Name of the query
     * @param sortOrder Order in which to sort the results of this query
     */
    public Builder(String name, ContactNameField sortOrder) {
      this.name = name;
      this.sortOrder = sortOrder;
    }

    /**
     * Set the name of this query.
     *
     * @param name Name of the query
     * @return Self for method chaining
     */
    public Builder setName(final String name) {
      this.name = name;
      return this;
    }

    /** Set the priority of this query. */
    public Builder setPriority(Integer priority) {
      this.priority = priority;
      return this;
    }

    /**
     * Set the sort order.
     *
     * @param sortOrder Order in which to sort the results
     * @return Self for method chaining
     */
    public Builder setSortOrder(ContactNameField sortOrder) {
      this.sortOrder = sortOrder;
      return this;
    }

    /**
     * Set the ids of this query.
     *
     * @param ids ids of the query
     * @return Self for method chaining
     */
    public Builder setIds(long[] ids) {
      this.ids = ids;
      return this;
    }

    /**
     * Set whether this query is enabled. Disabling it sets the threshold and priority to zero.
     *
     * @return Self for method chaining
     */
    public Builder setEnabled(boolean enabled) {
      // Passing true changes nothing. It does not restore the threshold or priority cleared by an
      // earlier setEnabled(false).
      if (enabled) return this;
      setThreshold(0);
      setPriority(0);
      return this;
    }

    /**
     * Set the threshold for this query.
     *
     * @return Self for method chaining
     */
    public Builder setThreshold(Integer threshold) {
      this.threshold = threshold;
      return this;
    }

    /**
     * Builds the instance of the {@link QueryOptions} class from current builder class
     * configuration;
     *
     * @return {@link QueryOptions} instance
     */
    public QueryOptions build() {
      return new QueryOptions(this);
    }
  }
}
