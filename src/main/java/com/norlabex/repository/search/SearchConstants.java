package com.norlabex.repository.search;

/**
 * Values for the searchType argument of LuceneIndexer.search; any other value makes it return an
 * empty list.
 */
public class SearchConstants {
    public static final int TEXT_SEARCH = 0;
    public static final int NAME_SEARCH = 1;
    public static final int PATH_SEARCH = 2;
    public static final int TYPE_SEARCH = 3;
    public static final int IMPORT_SEARCH = 4;
    public static final int TYPES_SEARCH = 5;

    /*
     * Base path value that specifies a search across the whole current
     * workspace.
     */
    public static final String REPOSITORY_ROOT = "/";
}
