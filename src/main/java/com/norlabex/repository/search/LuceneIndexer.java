package com.norlabex.repository.search;

import com.norlabex.common.session.gtx.IObjectPath;
import com.norlabex.common.session.gtx.ObjectPath;
import com.norlabex.common.util.SearchEscapeStringUtility;
import com.norlabex.common.util.SearchResult;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.search.analysers.KeywordAnalyzer;
import com.norlabex.repository.search.analysers.PatternAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.StaleReaderException;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Lucene based indexer implementation.
 *
 */
public class LuceneIndexer implements IIndexer {

    /**
     * Maximum number of clauses allowed in a boolean query.
     */
    private static final int MAX_CLAUSES = 1000000;
    /**
     * Root directory of the repository; the workspace folder and the index folder both sit
     * directly under it.
     */
    protected String repositoryBasePath;
    protected String workspace;
    protected IIndexDocumentCreator creator;
    private final String indexLocation;

    private Analyzer analyzer;

    /**
     * Filesystem folder of this workspace, used to shorten absolute paths in error messages.
     */
    private final String workspaceBasePath;

    /**
     * Kept open between calls only while batch indexing is on; otherwise each operation closes it
     * after it finishes.
     */
    private IndexWriter indexWriter;
    private boolean batchIndexing;

    /**
     * Set on any failure to read, write, unlock or close the index; cleared only after a
     * reindex through indexPath succeeds.
     */
    private boolean corruptedIndex;
    /**
     * Empty, so the stop sets passed to the analyzers remove no words.
     */
    private static final String[] STOP_WORDS = {};

    /**
     * Constructor method for the Lucene indexer.
     *
     * @param repositoryBasePath The <code>String</code> providing the root path
     *                           within the local file system to a Repository.
     * @param workspace          The workspace of the Repository which this
     *                           indexer is associated with.
     * @param creator            The <code>IIndexDocumentCreator</code> to create
     *                           the actual document objects to be indexed.
     */
    public LuceneIndexer(String repositoryBasePath,
                         String workspace, IIndexDocumentCreator creator) {
        this.repositoryBasePath = repositoryBasePath;
        this.creator = creator;
        this.workspace = workspace;

        // For example, base "/repo" and workspace "main" give "/repo/main" on a system that uses
        // '/' as separator.
        this.workspaceBasePath = repositoryBasePath + File.separatorChar
                + workspace;
        // The index lives beside the workspace folder, not inside it, so walking the workspace
        // never reaches index files; base "/repo" and workspace "main" give "/repo/.index_main".
        this.indexLocation = repositoryBasePath + File.separatorChar
                + ".index_" + workspace;

        // increase number of boolean clauses (clauses from wildcard queries that
        // are expanded)
        BooleanQuery.setMaxClauseCount(MAX_CLAUSES);

        // A lock left on the index when the indexer is built counts as corruption until a full
        // reindex clears it.
        checkForCorruptIndex();
    }

    /**
     * Attempts to unlock the index.
     *
     * @throws GTRepositoryIndexException
     */
    private void unlockIndex() throws GTRepositoryIndexException {
        try {
            // Unlocking removes any lock, including one held by a live writer, so it must only run
            // before a new writer is created.
            FSDirectory f = FSDirectory.getDirectory(indexLocation);
            if (f != null) {
                IndexReader.unlock(f);
            }
        } catch (IOException ioe) {
            // Failing to unlock leaves the index unusable, so it is flagged before the error goes
            // up.
            corruptedIndex = true;
            throw new GTRepositoryIndexException(ioe);
        }
    }

    /**
     * Checks to see if there is a possible corrupt index present. A corrupt index
     * is defined as the index being locked or if there was a bad attempt to
     * access it.
     */
    private void checkForCorruptIndex() {
        try {
            FSDirectory f = FSDirectory.getDirectory((indexLocation));
            if (f != null) {
                // The flag takes the lock state directly, so an unlocked index also clears any
                // earlier true value here.
                corruptedIndex = IndexReader.isLocked(f);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            corruptedIndex = true;
        }
    }

    /**
     * That's the default analyzer Lucene uses on a searchfield which was not
     * specified for indexing. Depending on the doc term the appropriate
     * analyzer is chosen.
     *
     * @return A Loose Lucene analyzer
     */
    Analyzer getAnalyzer() {
        // pattern for search and text filter: white-spaces and all characters not contained in group
        if (analyzer == null) {
            // Tokens are split on whitespace and on every character outside the listed set;
            // letters, digits and the listed punctuation stay in tokens so that code-like text can
            // be searched as written.
            Pattern pat = Pattern.compile("(\\s|[^-_\"'\\^\\|\\\\a-zA-Z0-9\\[\\]{}\\(\\)\\+=\\*&<>%~\\?!;\\$/\\.:])");

            Analyzer textAnalyser = new PatternAnalyzer(pat, true, StopFilter
                    .makeStopSet(STOP_WORDS));

            // Import values are split on whitespace only, so each import name stays one token.
            Analyzer importAnalyser = new PatternAnalyzer(
                    PatternAnalyzer.WHITESPACE_PATTERN, true, StopFilter
                    .makeStopSet(STOP_WORDS));

            // default analyzer for all fields without a specific analyzer
            analyzer = new PerFieldAnalyzerWrapper(new KeywordAnalyzer());
            PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = ((PerFieldAnalyzerWrapper) analyzer);
            perFieldAnalyzerWrapper.addAnalyzer(this.creator.getTextTerm(),
                    textAnalyser);
            perFieldAnalyzerWrapper.addAnalyzer(this.creator.getImportTerm(),
                    importAnalyser);

        }
        return analyzer;
    }

    /**
     * Walk a directory tree and index all .xml files
     *
     * @param file
     * @throws GTRepositoryIndexException
     */
    protected void indexDocs(File file) throws GTRepositoryIndexException {
        // Unreadable files and folders are skipped without error, together with everything under
        // an unreadable folder.
        if (file.canRead()) {
            if (file.isDirectory()) {
                String[] files = file.list();
                // list() returns null when the folder cannot be listed; that case is skipped like
                // an empty folder.
                if (files != null) {
                    int length = files.length;
                    for (int i = 0; i < length; i++) {
                        indexDocs(new File(file, files[i]));
                    }
                }
            } else {
                if (isIndexableFile(file)) {
                    try {
                        // Every file goes through the one open writer, which getIndexWriter
                        // reuses; the caller closes it when the tree is done.
                        getIndexWriter().addDocument(creator.createDocument(file));
                    } catch (IOException e) {
                        corruptedIndex = true;
                        throw new GTRepositoryIndexException(e);
                    }
                }
            }
        }
    }

    public boolean hasIndex() {
        if (indexLocation == null) {
            return false;
        }
        // Existence is checked on disk each time, so an index removed externally is noticed at
        // once.
        return IndexReader.indexExists(indexLocation);
    }

    /**
     * The filenames of repository xml files end with xml extension.
     *
     * @param file
     * @return true if the file may be indexed
     */
    protected boolean isIndexableFile(File file) {
        String filePath = file.getAbsolutePath().toLowerCase();
        // Comparison is made on the lower-cased path, so ".XML" also counts.
        return (filePath.endsWith(".xml"));
    }

    /**
     * Indexes all relevant parts of the workspace. This is done by calling the
     * <code>indexPath</code> method with the argument "/".
     */
    public void indexWorkspace() throws GTRepositoryIndexException {
        indexPath("/");
    }

    /**
     * Indexes a specified sub-module in a workspace.
     *
     * @param path <code>String</code> representing the path to the
     *             sub-module that needs to be indexed.
     * @throws GTRepositoryIndexException . This will be thrown in the event that this
     *                                    object is not initialized properly with all
     *                                    relevant data and it fails to succeed in
     *                                    indexing.
     */
    public void indexPath(String path) throws GTRepositoryIndexException {
        try {
            // A lock left by an earlier crash would stop the new writer from opening, so it is
            // removed first.
            unlockIndex();
            if (indexWriter != null) {
                indexWriter.close();
            }

            // Only "/" wipes the index and rebuilds it from the files; any other path loses its own
            // entries and its part of the workspace is indexed again.
            boolean newIndex = path.equals("/");
            indexWriter = new IndexWriter(indexLocation, getAnalyzer(), newIndex);
            if (!newIndex) {
                indexWriter.deleteDocuments(new Term(creator.getPathTerm(), path));
                indexWriter.deleteDocuments(new PrefixQuery(new Term(creator.getPathTerm(), path + "/")));
                path = getAbsoluteFilePath(path);
            }
            // indexModule closes the writer itself unless batch indexing is on.
            indexModule(path);
            // This closes the writer even in batch mode, so a batch cannot keep using the writer
            // opened here; the later close does nothing once the field is null.
            optimizeAndCloseIndexWriter();
            // Reached only after the whole tree was written and the writer closed, so a partial
            // rebuild keeps the flag set.
            corruptedIndex = false;
            if (!batchIndexing) {
                optimizeAndCloseIndexWriter();
            }
        } catch (Exception err) {
            corruptedIndex = true;
            throw new GTRepositoryIndexException(err);
        }
    }

    /**
     * Constructs the search term and the actual value to be searched within the
     * indexes.
     *
     * @param isearcher
     * @param searchValue
     * @param searchPath
     * @param advancedTextSearch
     * @return The <code>Hits</code> object containing the search results.
     * @throws ParseException
     * @throws IOException
     */
    private Hits doTextSearch(IndexSearcher isearcher, String searchValue,
                              String searchPath, boolean advancedTextSearch) throws ParseException,
            IOException {

        String searchQuery = null;

        // Advanced searches pass the user's text straight to the query parser with no field or
        // path added, so the user must write full query syntax.
        if (advancedTextSearch) {
            searchQuery = searchValue;
        } else {
            searchQuery = constructTextSearchQuery(searchValue, searchPath);
        }

        // It is possible to search with a wildcard as the first character
        // if this argument is true.
        boolean allowLeadingWildCard = true;

        // When this argument is true, expanded terms are lowercased,
        // which is not wanted here.
        boolean setLowercaseExpanded = false;

        return performSearch(isearcher, getAnalyzer(), searchQuery,
                allowLeadingWildCard, setLowercaseExpanded);

    }

    private Hits doNameSearch(IndexSearcher isearcher, String searchValue)
            throws ParseException, IOException {

        String searchQuery = constructNameSearchQuery(searchValue);

        // It is possible to search with a wildcard as the first character
        // if this argument is true.
        boolean allowLeadingWildCard = true;

        // Name queries always end in '*', so lowercasing expanded terms lower-cases the value,
        // as the name field holds lower-cased names.
        boolean setLowercaseExpanded = true;

        return performSearch(isearcher, getAnalyzer(), searchQuery,
                allowLeadingWildCard, setLowercaseExpanded);

    }

    private Hits performSearch(IndexSearcher isearcher, Analyzer analyzer,
                               String searchQuery, boolean allowLeadingWildcard,
                               boolean setLowercaseExpanded) throws ParseException, IOException {
        // Clauses that name no field, such as the later words of a text search, search the contents.
        QueryParser parser = new QueryParser(creator.getTextTerm(), analyzer);
        parser.setAllowLeadingWildcard(allowLeadingWildcard);
        // Disabling lowercasing keeps wildcard and prefix terms in their original case, since the
        // keyword and pattern analyzers may keep case.
        parser.setLowercaseExpandedTerms(setLowercaseExpanded);

        Query query = parser.parse(searchQuery);
        return isearcher.search(query);
    }

    private String constructTextSearchQuery(String searchValue, String searchPath) {
        // The contents field holds lower-cased tokens and wildcard terms are not analysed, so the
        // user's words are lower-cased here; the query parser's operators keep their case.
        StringBuilder words = new StringBuilder();
        for (String piece : searchValue.split("(?<=\\s)|(?=\\s)")) {
            words.append(piece.matches("AND|OR|NOT|TO") ? piece : piece.toLowerCase());
        }
        String searchString = adjustSearchString(words.toString());

        // "/" means the whole workspace, so no path clause is added.
        if (searchPath.equals("/")) {
            return creator.getTextTerm() + ":" + searchString;
        }

        String pathSearchString = constructPathSearchQuery(searchPath);
        return creator.getTextTerm() + ":" + searchString + " AND "
                + pathSearchString;
    }

    /**
     * Escapes doubled quotation marks at the start and end of the search value.
     *
     * @param searchValue
     * @return the value after some manipulation to be used during the text
     *         search.
     */
    private String adjustSearchString(String searchValue) {
        String result = searchValue;

        // Searching with pairs of quotation marks, searches
        // for quotation marks inside patterns not the exact
        // pattern. Escaping them instead, preserves the expected
        // semantics for the search functionality of the
        // Repository system.
        if (result.startsWith("\"\"")) {
            // For example, ""abc becomes "\"abc: the first quote opens a phrase and the second
            // becomes a literal quote inside it.
            result = "\"\\\"" + result.substring(2);
        }

        if (result.endsWith("\"\"")) {
            // For example, abc"" becomes abc\"": a literal quote followed by the closing quote of
            // the phrase.
            result = result.substring(0, result.length() - 2) + "\\\"\"";
        }

        return result;
    }

    private String constructPathSearchQuery(String searchPath) {
        String pathSearchString = creator.getPathTerm() + ":";

        if (hasExtension(searchPath)) {
            String extentionlessPath = removeExtension(searchPath);

            pathSearchString += "(" + extentionlessPath + "/* OR " + searchPath
                    + ")";
        } else {
            // Without an extension the value is a folder and only what lies inside it matches;
            // "a/b" gives "a/b/*", which does not match "a/bc" or "a/b.xml".
            pathSearchString += searchPath + (searchPath.endsWith("/") ? "*" : "/*");
        }
        return pathSearchString;
    }

    private String constructNameSearchQuery(String searchValue) {
        String nameSearchQuery = creator.getNameTerm() + ":" + searchValue;
        // Name searches are always prefix searches; a value already ending in '*' is not given a
        // second one.
        if (!nameSearchQuery.endsWith("*")) {
            nameSearchQuery += "*";
        }
        return nameSearchQuery;
    }

    private String constructImportsSearchQuery(String searchValue) {
        String importsSearchQuery = creator.getImportTerm() + ":";

        // Import values are stored without the file extension, so "x.y.xml" is searched as "x.y".
        if (hasExtension(searchValue)) {
            searchValue = removeExtension(searchValue);
        }

        importsSearchQuery += searchValue;
        return importsSearchQuery;
    }

    private boolean hasExtension(String path) {
        int dotPosition = path.substring(path.lastIndexOf("/") + 1).indexOf(".");
        // Only the last name is looked at, so a dot inside a folder name does not count; a dot in
        // first place is not taken as an extension, so names like ".hidden" stay whole.
        return dotPosition != -1 && dotPosition != 0;
    }

    private String removeExtension(String searchPath) {
        // Only the text after the last dot is removed, so "a.b/c.xml" becomes "a.b/c".
        if (searchPath.lastIndexOf(".") != -1) {
            searchPath = searchPath.substring(0, searchPath.lastIndexOf("."));
        }
        return searchPath;
    }

    private IndexSearcher getIndexSearcher() throws GTRepositoryException,
            IOException {
        if (indexLocation == null) {
            throw new GTRepositoryException(
                    "No index location from which to search over");
        }
        if (!IndexReader.indexExists(indexLocation)) {
            throw new GTRepositoryException("No index exists at location "
                    + indexLocation);
        }

        // A new searcher is opened for each search, so results reflect the index as it was
        // committed when the search starts.
        return new IndexSearcher(indexLocation);
    }

    /**
     * Searches for all the xml files under a specified directory(sub-module)
     * which contain the specified string.
     *
     * @param searchValue The value to be searched for in the xml files.
     * @param basePath    The directory(sub-module) in the Repository in
     *                    which to search under. Specify "/" to search under the whole
     *                    Repository.
     * @return A list of items representing the search matches.
     * @throws GTRepositoryException Thrown when no index exists or when the
     *                               search fails.
     */
    public List<SearchResult> search(String searchValue, String basePath,
                                     int searchType, boolean advancedTextSearch)
            throws GTRepositoryException {
        IndexSearcher isearcher = null;
        List<SearchResult> searchResults = new ArrayList<SearchResult>();

        try {
            isearcher = getIndexSearcher();

            // An unknown search type falls through and returns an empty list.
            switch (searchType) {
                case SearchConstants.TEXT_SEARCH:
                    searchResults = searchForText(isearcher, searchValue,
                            basePath, advancedTextSearch);
                    break;
                case SearchConstants.NAME_SEARCH:
                    searchResults = searchForName(isearcher, searchValue);
                    break;
                case SearchConstants.PATH_SEARCH:
                    searchResults = pathSearch(isearcher, searchValue);
                    break;
                case SearchConstants.TYPE_SEARCH:
                    searchResults = searchForType(isearcher, searchValue, basePath);
                    break;
                case SearchConstants.IMPORT_SEARCH:
                    searchResults = searchForImports(isearcher, searchValue);
                    break;
                case SearchConstants.TYPES_SEARCH:
                    searchResults = searchForTypes(isearcher, searchValue, basePath);
                    break;

            }

            // The searcher may be closed twice, here and in the finally block; errors from the
            // second close are only printed.
            isearcher.close();

        } catch (IOException ioe) {
            throw new GTRepositoryException(ioe);
        } catch (ParseException pe) {
            throw new GTRepositoryException(pe);
        } finally {
            try {
                if (isearcher != null) {
                    isearcher.close();
                }
            } catch (IOException ioe) {
                System.err.println(ioe.getMessage());
            }
        }
        return searchResults;
    }

    private List<SearchResult> searchForType(IndexSearcher isearcher,
                                             String searchType, String basePath) throws IOException, ParseException {
        String searchQuery = constructTypeSearchQuery(searchType, basePath);
        return convertToSearchResultList(performSearch(isearcher,
                getAnalyzer(), searchQuery, true, false));
    }

    private List<SearchResult> searchForTypes(IndexSearcher isearcher,
                                              String searchTypes, String basePath) throws IOException, ParseException {
        String searchQuery = constructTypesSearchQuery(searchTypes, basePath);
        return convertToSearchResultList(performSearch(isearcher,
                getAnalyzer(), searchQuery, true, false));
    }

    private String constructTypeSearchQuery(String searchType, String basePath) {
        String pathQuery = constructPathSearchQuery(basePath);
        return pathQuery + " AND " + creator.getTypeTerm() + ":" + searchType;
    }

    private String constructTypesSearchQuery(String searchTypes, String basePath) {
        if (searchTypes.lastIndexOf(",") == -1) {
            return constructTypeSearchQuery(searchTypes, basePath);
        }

        StringBuilder pathQuery = new StringBuilder(
                constructPathSearchQuery(basePath));
        StringTokenizer tokenizer = new StringTokenizer(searchTypes, ",");

        // The first token is always there, since a comma was found; empty pieces such as those in
        // ",a" are skipped by the tokenizer.
        pathQuery.append(" AND (").append(creator.getTypeTerm()).append(":")
                .append(tokenizer.nextToken().trim());

        if (tokenizer.countTokens() >= 1) {
            while (tokenizer.hasMoreTokens()) {
                pathQuery.append(" OR ").append(creator.getTypeTerm())
                        .append(":").append(tokenizer.nextToken().trim());
            }
        }
        return pathQuery.append(")").toString();
    }

    private List<SearchResult> pathSearch(IndexSearcher isearcher,
                                          String searchPath) throws IOException, ParseException {
        String searchQuery = constructPathSearchQuery(searchPath);
        return convertToSearchResultList(performSearch(isearcher,
                getAnalyzer(), searchQuery, true, false));
    }

    private List<SearchResult> searchForText(IndexSearcher isearcher,
                                             String searchValue, String basePath, boolean advancedTextSearch)
            throws IOException, ParseException {
        return convertToSearchResultList(doTextSearch(isearcher, searchValue,
                basePath, advancedTextSearch));
    }

    private List<SearchResult> searchForImports(IndexSearcher isearcher,
                                                String searchValue) throws IOException, ParseException {
        String searchQuery = constructImportsSearchQuery(searchValue);
        // Leading wildcards are not allowed here, and expanded terms are lowercased, unlike the
        // other searches.
        return convertToSearchResultList(performSearch(isearcher,
                getAnalyzer(), searchQuery, false, true));
    }

    private List<SearchResult> searchForName(IndexSearcher isearcher,
                                             String searchValue) throws IOException, ParseException {
        return convertToSearchResultList(doNameSearch(isearcher, searchValue));
    }

    private List<SearchResult> convertToSearchResultList(Hits searchHits)
            throws IOException {
        List<SearchResult> results = new ArrayList<SearchResult>();

        for (int i = 0; i < searchHits.length(); i++) {
            Document doc = searchHits.doc(i);
            results.add(SearchResultFactory.createSearchResult(doc, this.creator));
        }

        return results;
    }

    /**
     * Updates an existing file within the index store that the repository is
     * associated with. Also recursively updates child-files in the case of a
     * folder file.
     *
     * @param filePath a full path to the file that needs to be updated.
     */
    public void updateFile(String filePath, boolean recursiveUpdate)
            throws GTRepositoryException {
        // Without an index there is nothing to update; building an index takes a full
        // indexWorkspace.
        if (!hasIndex()) {
            return;
        }

        // The old entry is deleted before the new one is added, so an update never leaves two
        // documents for the same path.
        deleteFile(filePath, recursiveUpdate);
        addNewFileToIndex(filePath, recursiveUpdate);
        if (!batchIndexing) {
            optimizeAndCloseIndexWriter();
        }
    }

    private void addFileToIndex(File childFile) throws GTRepositoryException {

        try {
            getIndexWriter().addDocument(creator.createDocument(childFile));
        } catch (Exception e) {

            String path = childFile.getAbsolutePath();
            // For messages, the path is shortened to begin at the workspace folder and written
            // with '/' separators whatever the platform.
            int cutPoint = path.indexOf(this.workspaceBasePath);
            if (cutPoint != -1) {
                path = path.substring(cutPoint);
            }
            path = path.replace(File.separatorChar, '/');

            // Any failure to add a document, including one thrown by the document creator, marks
            // the whole index corrupt.
            corruptedIndex = true;
            throw new GTRepositoryException(
                    "Error while updating index for file  " + path + " : "
                            + e.getMessage());
        }

    }

    /**
     * Indexes a file in the local file system specified by the <code>
     * filePath</code>. Will add
     * all the child-files in the case of the specified <code>filePath</code>
     * representing a folder.
     *
     * @param filePath The <code>String</code> representing the file that is to
     *                 be added to the index representation of the
     *                 Repository's workspace to which this indexer is associated
     *                 with.
     */
    public void addNewFileToIndex(String filePath, boolean recursiveUpdate)
            throws GTRepositoryException {
        String absoluteFilePath = getAbsoluteFilePath(filePath);
        File file = new File(absoluteFilePath);

        // An unreadable path is ignored without error, and the writer is not closed in that case.
        if (file.canRead()) {
            if (!file.isDirectory()) {
                // A non-XML file ends the call at once, even when recursion was asked for.
                if (!isIndexableFile(file)) {
                    return;
                }
                addFileToIndex(file);
            }

            if (recursiveUpdate) {
                // for an .xml file, index the folder of the same name that holds its children
                String packagePath = absoluteFilePath;
                // For example "/repo/main/a/b.xml" gives "/repo/main/a/b/", the folder holding the
                // children of b.
                if (file.getName().endsWith(".xml")) {
                    int cutPoint = file.getAbsolutePath().lastIndexOf(".xml");
                    packagePath = packagePath.substring(0, cutPoint)
                            + File.separatorChar;

                }
                // A folder path is passed to indexModule as it is, so its whole tree is indexed.
                indexModule(packagePath);
            }
            if (!batchIndexing) {
                optimizeAndCloseIndexWriter();
            }
        }
    }

    /**
     * <p>
     * Builds the absolute path of a file within the current workspace
     * </p>
     *
     * @param filePath
     * @return the absolute path of the file
     */
    String getAbsoluteFilePath(String filePath) {
        // One leading slash is dropped so the path joins onto the workspace folder without a
        // doubled separator.
        if (filePath.startsWith("/")) {
            filePath = filePath.substring(1);
        }
        String absoluteFilePath = repositoryBasePath + File.separatorChar
                + workspace + File.separatorChar + filePath;
        return absoluteFilePath;
    }

    /**
     * Deletes the entry for the specified <code>filePath</code> within the
     * index. If <code>recursive</code> is set to true, all the files of a
     * specified sub-folder will be removed from the index.
     *
     * @param filePath  The <code>String</code> representing the file that is about to
     *                  be deleted from the index representation of the
     *                  Repository's workspace to which this indexer is associated with.
     * @param recursive Flag to specify whether or not a file is to be deleted
     *                  recursively.
     * @throws GTRepositoryException
     */
    public void deleteFile(String filePath, boolean recursive)
            throws GTRepositoryException {
        if (!hasIndex()) {
            return;
        }
        try {
            String searchValue = filePath;
            String basePath = filePath;

            // Only ".xml" paths have their own document; for a folder, the given path is itself
            // the base of the recursive delete.
            if (filePath.endsWith(".xml")) {
                IObjectPath objectPath = ObjectPath.create(filePath);
                removeFromIndex(objectPath);
                // After removing the file itself, its inner path becomes the base for deleting its
                // children.
                basePath = objectPath.getInnerPath().getSlashPath();
            }

            if (recursive) {
                // This runs a path search through the current index, which does not see deletes
                // still pending in an open writer.
                deleteInnerContents(searchValue, basePath);
            }

            if (!batchIndexing) {
                optimizeAndCloseIndexWriter();
            }
        } catch (Exception e) {
            corruptedIndex = true;
            throw new GTRepositoryException(
                    "Error while deleting file from index  " + filePath
                            + e.getMessage());
        }

    }

    private void deleteInnerContents(String searchValue, String basePath)
            throws GTRepositoryException, StaleReaderException,
            CorruptIndexException, LockObtainFailedException, IOException {
        // The value is escaped for the query parser, but it is passed where search() expects a
        // query value, while the base path goes in search()'s path argument unescaped.
        String escapedSearchValue = SearchEscapeStringUtility.escapeString(searchValue);
        List<SearchResult> filesToBeDeleted = search(escapedSearchValue,
                basePath, SearchConstants.PATH_SEARCH, false);
        for (int i = 0; i < filesToBeDeleted.size(); i++) {
            SearchResult searchHit = filesToBeDeleted.get(i);
            removeFromIndex(searchHit.getPath());
        }
    }

    /**
     * Removes an existing document entry associated with the
     * <code>filePath</code> from the index.
     *
     * @param filePath
     * @throws CorruptIndexException
     * @throws GTRepositoryIndexException
     * @throws IOException
     */
    private void removeFromIndex(IObjectPath filePath)
            throws CorruptIndexException, GTRepositoryIndexException, IOException {
        // The path field must be indexed as one untokenized term for this exact-match delete to
        // hit.
        Term term = new Term(creator.getPathTerm(), // field name
                filePath.getSlashPath()); // value
        getIndexWriter().deleteDocuments(term); // delete
    }

    /**
     * Indexes a specified <code>moduleName</code>. Sub modules of a
     * Repository folder file can be accessed by using a "/" as the
     * delimiter.
     *
     * @param moduleName The name of the sub-module to be indexed.
     * @throws GTRepositoryIndexException
     */
    public void indexModule(String moduleName) throws GTRepositoryIndexException {
        // Null and empty names are refused; "/" means the whole workspace folder, and any other
        // value is used as a filesystem path.
        if (moduleName != null && !moduleName.equals("")) {

            String path = repositoryBasePath + File.separatorChar
                    + this.workspace;
            if (!moduleName.equals("/")) {
                path = moduleName;
            }

            indexDocs(new File(path));
            if (!batchIndexing) {
                optimizeAndCloseIndexWriter();
            }
        } else {
            throw new GTRepositoryIndexException(
                    "Unable to index repository. Invalid argument: null or empty string. ");
        }
    }

    private void optimizeAndCloseIndexWriter() throws GTRepositoryIndexException {
        try {
            if (indexWriter != null) {
                // The writer field is set to null only after a successful close, so after a
                // failure the old writer may still be referenced.
                indexWriter.optimize();
                indexWriter.close();
                indexWriter = null;
            }
        } catch (Exception err) {
            corruptedIndex = true;
            throw new GTRepositoryIndexException("Error on finishing indexing : "
                    + err.getMessage());
        }

    }

    public void finishedBatchIndexing() throws GTRepositoryIndexException {
        try {
            optimizeAndCloseIndexWriter();
        } finally {
            // Batch mode ends even when the final close fails, so later calls do not keep reusing
            // a broken writer.
            this.batchIndexing = false;
        }

    }

    public void prepareForBatchIndexing() throws GTRepositoryException {
        this.batchIndexing = true;
    }

    private IndexWriter getIndexWriter() throws GTRepositoryIndexException {
        // A writer still open is reused, in batch mode or within one operation; outside batch mode
        // callers close it through optimizeAndCloseIndexWriter.
        if (indexWriter != null) {
            return indexWriter;
        }

        // An existing index is appended to; only a missing one is created.
        boolean newIndex = !hasIndex();
        try {
            indexWriter = new IndexWriter(indexLocation, getAnalyzer(), newIndex);
            return indexWriter;
        } catch (Exception err) {
            corruptedIndex = true;
            throw new GTRepositoryIndexException("Error creating index writer : "
                    + err.getMessage());
        }

    }

    public boolean isIndexUpToDate() {
        // While batch indexing, updates may still be waiting in the open writer, so the index
        // counts as out of date.
        return !batchIndexing;
    }

    public void shutdown() {
        // nothing to do, nothing to shutdown
    }

    public boolean isCorrupted() {
        return this.corruptedIndex;
    }

    public List<SearchResult> searchForTextInTypes(String searchText,
                                                   List<String> types) throws GTRepositoryException {
        IndexSearcher isearcher = null;
        List<SearchResult> searchResults = new ArrayList<SearchResult>();

        try {
            isearcher = getIndexSearcher();

            searchResults = searchForTextInTypes(isearcher, searchText, types);

            isearcher.close();

        } catch (IOException ioe) {
            throw new GTRepositoryException(ioe);
        } catch (ParseException pe) {
            throw new GTRepositoryException(pe);
        } finally {
            try {
                if (isearcher != null) {
                    isearcher.close();
                }
            } catch (IOException ioe) {
                System.err.println(ioe.getMessage());
            }
        }
        return searchResults;
    }

    private List<SearchResult> searchForTextInTypes(IndexSearcher isearcher,
                                                    String searchText, List<String> types) throws IOException,
            ParseException {
        String searchQuery = constructSearchForTextInTypesQuery(searchText,
                types);
        return convertToSearchResultList(performSearch(isearcher,
                getAnalyzer(), searchQuery, true, true));
    }

    private String constructSearchForTextInTypesQuery(String searchText,
                                                      List<String> types) {
        int typesSize = types.size();

        StringBuilder stringBuilder = new StringBuilder(typesSize * 32);
        stringBuilder.append("(");
        stringBuilder.append(creator.getTypeTerm());
        stringBuilder.append(":");
        // The list must not be empty; an empty list makes get(0) throw.
        stringBuilder.append(types.get(0));

        if (types.size() > 1) {
            for (int i = 1; i < typesSize; i++) {
                stringBuilder.append(" OR ");
                stringBuilder.append(creator.getTypeTerm());
                stringBuilder.append(":");
                stringBuilder.append(types.get(i));
            }
        }

        stringBuilder.append(")");
        stringBuilder.append(" AND ");
        stringBuilder.append(creator.getTextTerm());
        stringBuilder.append(":");
        // The search text is added without escaping, so it is read as query syntax.
        stringBuilder.append(searchText);

        return stringBuilder.toString();

    }

    public boolean requiresUpgrade() {
        boolean result = false;
        IndexSearcher searcher = null;
        try {
            searcher = getIndexSearcher();
            IndexReader indexReader = searcher.getIndexReader();

            int numOfDocs = indexReader.numDocs();
            if (numOfDocs > 0) {
                int docIndex = 0;

                // Get the first document that is not deleted
                while (indexReader.isDeleted(docIndex)
                        && docIndex < numOfDocs) {
                    docIndex++;
                }

                if (docIndex < numOfDocs) {
                    Document document = indexReader.document(docIndex);
                    // The structure of a single live document stands for the whole index.
                    result = !creator.verifyDocumentStructure(document);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (searcher != null) {
                try {
                    searcher.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
