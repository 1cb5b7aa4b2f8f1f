package com.norlabex.repository;

/**
 * Shared names for node types, properties and capability keys. The namespace prefixes are
 * prepended so each name carries its prefix.
 */
public interface Constants {
	public static final String GTX_NS_PREFIX = "gtx:";
	
	public static final String JCR_NS_PREFIX = "jcr:";
	/**
	 * Property name for the type of content
	 */
	public static final String GTX_TYPE = GTX_NS_PREFIX+"type";
	/**
	 * Node name for package 
	 */
	public static final String GTX_PACKAGE = GTX_NS_PREFIX+"package";
	
	/**
	 * Node name for module
	 */
	public static final String GTX_MODULE = GTX_NS_PREFIX+"module";

	/**
	 * Node name for the user space
	 */
	public static final String GTX_USERSPACE = GTX_NS_PREFIX+"userspace";
	
	/**
	 * Node name for the content base
	 */
	public static final String GTX_CONTENT_BASE = GTX_NS_PREFIX+"contentBase";
	/**
	 * Node name for the content types
	 */
	public static final String GTX_CONTENT_TYPES = GTX_NS_PREFIX+"contentTypes";
	/**
	 * Node name for a content type
	 */
	public static final String GTX_CONTENT_TYPE = GTX_NS_PREFIX+"contentType";
	
	/**
	 * Node name for the property of a content type
	 */
	public static final String GTX_CONTENT_TYPE_PROPERTY = GTX_NS_PREFIX+"contentTypeProperty";
	
	/**
	 * Node name for dummy node holding content data
	 */
	public static final String GTX_CONTENT_DATA = GTX_NS_PREFIX+"contentData";
	
	/**
	 * Node name for dummy node holding content data
	 */
	public static final String GTX_CONTENT_DATA_HOLDER = GTX_NS_PREFIX+"contentDataHolder";
	
	/**
	 * Node name for content data instance
	 */
	public static final String GTX_CONTENT_DATA_INSTANCE = GTX_NS_PREFIX+"contentDataInstance";
	
	/**
	 * Node name for dummy node holding queries for content types
	 */
	public static final String GTX_CONTENT_QUERIES = GTX_NS_PREFIX+"contentQueries";
	
	/**
	 * Node name for query for a content type
	 */
	public static final String GTX_CONTENT_QUERY = GTX_NS_PREFIX+"contentQuery";
	
	
	/**
	 * Property identities. Property locked without prefix
	 */
	public static final String IS_LOCKED_PROPERTY_NO_PREFIX = "locked";
	
	/**
	 * Property locked
	 */
	public static final String IS_LOCKED_PROPERTY = GTX_NS_PREFIX+IS_LOCKED_PROPERTY_NO_PREFIX;
	
	/**
	 * Property identities. Property deleted without prefix
	 */
	public static final String IS_DELETED_PROPERTY_NO_PREFIX = "deleted";
	
	/**
	 * Property deleted
	 */
	public static final String IS_DELETED_PROPERTY = GTX_NS_PREFIX+IS_DELETED_PROPERTY_NO_PREFIX;

	
	/**
	 * Property typename
	 */
	public static final String GTX_TYPENAME = GTX_NS_PREFIX+"typename";
	/**
	 * Property extension
	 */
	public static final String GTX_EXTENSION = GTX_NS_PREFIX +"extension";
	
	/**
	 * Property content
	 */
	public static final String GTX_CONTENT = GTX_NS_PREFIX+"content";
	
	
	/**
	 * Node name for last-modified information
	 */
	public static final String GTX_LAST_MODIFIED = GTX_NS_PREFIX+"lastModified";

	/**
	* Version label for the head. */
	public static final String DEFAULT_LABEL = "latest";
	/**
	* Version label used to identify a branch. */
	public static final String GTX_LABEL = GTX_NS_PREFIX+"label";
	/**
	* Property for indicating if the current version is a branch. */
	public static final String GTX_IS_BRANCH_LABEL = GTX_NS_PREFIX + "isBranchLabel";
	
	/**
	 * Capability suffix for the repository object modified property
	 */
	public static final String GTX_MODIFIED = GTX_NS_PREFIX+"modified";
	
	/**
	 * Capability suffix for ignoring node/active change fix (see usage)
	 */
	public static final String GTX_IGNORE = GTX_NS_PREFIX+"ignore";

	/**
	 * Capability suffix for rename property of an object in repo
	 */
	public static final String GTX_MOVED_FROM = GTX_NS_PREFIX+"movedFrom";

	/**
	 * Capability suffix for the author property of an object in repo
	 */
	public static final String GTX_AUTHOR = GTX_NS_PREFIX+"author";

	/**
	 * Capability suffix for the created property of an object in repo
	 */
	public static final String GTX_CREATED = GTX_NS_PREFIX+"created";

	
	/**
	 * Property message
	 */
	public static final String GTX_MESSAGE = GTX_NS_PREFIX +"message";

	/**
	 * Capability suffix for the changeset property of an object in the repo
	 */
	public static final String GTX_CHANGESET = GTX_NS_PREFIX+"changeset";

	/**
	 * Node name for the path node
	 */
	public static final String GTX_PATH = GTX_NS_PREFIX+"path";

	/**
	 * Name for the changeset uuid
	 */
	public static final String GTX_CHANGESET_UUID = GTX_NS_PREFIX + "changesetUUID";
	
	
	/**
	 * Name for the version uuid
	 */
	public static final String GTX_VERSION_UUID = GTX_NS_PREFIX + "versionUUID";
	
	
	/**
	 * Name for property for type string
	 */
	public static final String GTX_PROP_TYPE_STRING = GTX_NS_PREFIX + "typeString";
	
	
	/**
	 * Name for property for the default value of a parameter
	 */
	public static final String GTX_PROP_DEFAULT_VALUE = GTX_NS_PREFIX + "defaultValue";
	
	
	/**
	 * Property for moduleUUIDs
	 */
	public static final String GTX_MODULE_UUID = GTX_NS_PREFIX +"moduleUUID";
	
	
	/**
	 * Resolves to "jcr:root".
	 */
	public static final String JCR_ROOT = JCR_NS_PREFIX+"root";
	
	
	/**
	 * Capability keys, as opposed to node or property names; none carries a namespace prefix.
	 */
	public static final String REPOSITORY_VERSIONING = "repository.versioning";
	public static final String REPOSITORY_PROPERTY_BINARY = "repository.property.binary";
	public static final String REPOSITORY_CASE_SENSITIVE = "repository.casesensitive";
	public static final String REPOSITORY_CONTENT_STORE = "repository.content.store";
	public static final String REPOSITORY_FETCH_ALL_DIRS = "repository.fetch.all.directories";
	public static final String REPOSITORY_ITEM_REFRESHABLE = "repository.refreshable";
	public static final String REPOSITORY_INDEX_SEARCH_SUPPORT = "repository.index.search.support";
	
	/**
	 * Capability for svn locking support
	 */
	public static final String REPOSITORY_SVN_LOCKING = "toolbox.svnlocking.enabled";
	

	/**
	 * Capability to determine if the node is versioned in JCR
	 */
	public static final String JCR_VERSIONABLE = "mix:versionable";
	
	/**
	 * Experimental feature capabilities name
	 */
	public static final String EXPERIMENTAL_REMOVED_UNUSED_IMPORTS = "toolbox.experimental.removeUnusedImports";
}
