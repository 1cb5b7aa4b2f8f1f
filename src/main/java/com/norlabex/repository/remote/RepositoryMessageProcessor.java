/*
 * Routes each parsed client command to a handler that calls the matching IRepository method and
 * writes the outcome into a ServerResponse. A static table from command name to handler is built
 * once when the class loads and is shared by every instance, while each instance holds only the
 * repository it serves. processRequest looks up the command string and hands the repository, the
 * parser and the response to the handler. Each handler reads named parameters, casts them and, for
 * some commands, chooses an overload by whether an optional parameter is present. The result goes
 * back as a single value, as a list bracketed by startList and endList, as a set bracketed by
 * startSet and endSet, or not at all. Repository exceptions are not caught here and reach the
 * caller unchanged.
 */
package com.norlabex.repository.remote;

import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.common.util.SearchResult;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.RepositoryEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processes a request on the server side against a real
 * <code>IRepository</code> implementation. Based on the request parsed
 * from a client request and the server implementation, will fill in the
 * response to be sent back to the client.
 */

class RepositoryMessageProcessor {
	/**
	 * The repository every handler acts on; it is passed into each handler call, so the handlers
	 * themselves hold no per-repository state.
	 */
	private final IRepository			repository;
	/**
	 * Built by buildProcessorMap during class initialization and shared by all instances; nothing
	 * in this class adds to or replaces it afterwards.
	 */
	private static Map<String, ICommandProcessor> processorMap = buildProcessorMap();

	/** Makes a new server message processor based on the current repository */
	RepositoryMessageProcessor(IRepository r) {
		// The reference is stored as given, with no null check; a null repository fails only when
		// a handler first calls it.
		this.repository = r;
	}

	/**
	 * Processes the parsed request, passing out a response to the server response
	 * object. Returns false if the command is unknown.
	 */
	boolean processRequest (
		ClientRequestParser requestParser, ServerResponse serverResponse)
		throws GTRepositoryException {
		
		// The command string is the only key used for dispatch; parameters are read later by the
		// chosen handler.
		final String command = requestParser.getCommand();
		
		// A null or unrecognized command both give a null lookup, because HashMap.get(null)
		// returns null when no null key was stored.
		final ICommandProcessor processor = processorMap.get(command);
		// A found handler writes into serverResponse itself and returns nothing, so true only
		// means the command was recognized and its handler returned normally.
		if (processor != null) {
			processor.processCommand(repository, requestParser, serverResponse);
			return true;
		}
		// Unknown commands leave serverResponse untouched; how the client is told about them is
		// decided by the caller.
		return false;
	}
	
	/**
	 * Each command name maps to one stateless handler instance, so a single instance per command
	 * is reused for every request on every repository.
	 */
	private static Map<String, ICommandProcessor> buildProcessorMap() {
		final Map<String, ICommandProcessor> map = new HashMap<String, ICommandProcessor>();
		// Keys are case-sensitive and must match the client's command strings exactly; for example
		// "Login" would not be found and processRequest would return false.
		map.put("login", new LoginProcessor());
		map.put("logout", new LogoutProcessor());
		map.put("getListing", new GetListingProcessor());
		map.put("createPackage", new CreatePackageProcessor());
		map.put("getInfo", new GetInfoProcessor());
		map.put("getObject", new GetObjectProcessor());
		map.put("getObjectAtVersion", new GetObjectAtVersionProcessor());
		map.put("putObject", new PutObjectProcessor());
		map.put("delete", new DeleteProcessor());
		map.put("getProperty", new GetPropertyProcessor());
		map.put("setProperty", new SetPropertyProcessor());
		map.put("move", new MoveProcessor());
		map.put("checkin", new CheckinProcessor());
		map.put("checkout", new CheckoutProcessor());
		map.put("update", new UpdateProcessor());
		map.put("revert", new RevertProcessor());
		map.put("addLabel", new AddLabelProcessor());
		map.put("removeLabel", new RemoveLabelProcessor());
		map.put("createUserspace", new CreateUserspaceProcessor());
		map.put("createModule", new CreateModuleProcessor());
		map.put("getModule", new GetModuleProcessor());
		map.put("getAssociatedFilePaths", new GetAssociatedFilePathsProcessor());
		map.put("getCapabilities", new GetCapabilitiesProcessor());
		map.put("getModules", new GetModulesProcessor());
		map.put("getVersionHistory", new GetVersionHistoryProcessor());
		map.put("exists", new ExistsProcessor());
		map.put("shutdown", new ShutdownProcessor());
		map.put("getModuleContents", new GetModuleContentsProcessor());
		map.put("getUserList", new GetUserListProcessor());
		map.put("addUser", new AddUserProcessor());
		map.put("updateUser", new UpdateUserProcessor());
		map.put("delUser", new DelUserProcessor());
		map.put("getChildObjectAtVersion", new GetChildObjectAtVersionProcessor());
		map.put("unlock", new UnlockProcessor());
		map.put("replace", new ReplaceProcessor());
		map.put("getFullListing", new GetFullListingProcessor());
		map.put("refreshVersionInfo", new RefreshVersionInfoProcessor());
		map.put("getChangeSetForRevert", new GetChangeSetForRevertProcessor());
		map.put("getChangeSetForCommit", new GetChangeSetForCommitProcessor());
		map.put("getChangeSetForUpdate", new GetChangeSetForUpdateProcessor());
		map.put("copy", new CopyProcessor());
		map.put("resolveUsingMine", new ResolveUsingMineProcessor());
		map.put("resolveUsingTheirs", new ResolveUsingTheirsProcessor());
		map.put("resolveAsMerged", new ResolveAsMergedProcessor());
		map.put("getFilesWithConflicts", new GetFilesWithConflictsProcessor());
		map.put("showDeletedFiles", new ShowDeletedFilesProcessor());
		map.put("getLabels", new GetLabelsProcessor());
		map.put("indexWorkspace", new IndexWorkspaceProcessor());
		map.put("indexPath", new IndexPathProcessor());
		map.put("searchForText", new SearchForTextProcessor());
		map.put("searchForName", new SearchForNameProcessor());
		map.put("hasIndex", new HasIndexProcessor());
		map.put("refreshIndex", new RefreshIndexProcessor());
		map.put("disableIndexWorkspace", new DisableIndexWorkspaceProcessor());
		map.put("isIndexUpToDate", new IsIndexUpToDateProcessor());
		map.put("isIndexCorrupted", new IsIndexCorruptedProcessor());
		map.put("searchForType", new SearchForTypeProcessor());
		map.put("searchImports", new SearchImportsProcessor());
		map.put("getLockOwner", new GetLockOwnerProcessor());
		map.put("searchForTextInTypes", new SearchForTextInTypesProcessor());
		map.put("doesIndexRequireUpgrade", new DoesIndexRequireUpgradeProcessor());
		map.put("searchForTypes", new SearchForTypesProcessor());
		map.put("isLoggedIn", new IsLoggedInProcessor());
		map.put("checkAndFixEncoding", new CheckAndFixEncodingProcessor());
		// The map is returned without a wrapper, and no code here modifies it after this point.
		return map;
	}
	
	/**
	 * Common shape of every handler: take the repository, read parameters from the parser, write
	 * any result to the response, and let GTRepositoryException propagate.
	 */
	private interface ICommandProcessor {
		void processCommand(
				IRepository repository,
				ClientRequestParser requestParser, ServerResponse serverResponse)
				throws GTRepositoryException;
	}
	
	/**
	 * The username and password are passed through without checks, and any authentication failure
	 * is left to the repository.
	 */
	static class LoginProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository, ClientRequestParser requestParser, ServerResponse serverResponse)
				throws GTRepositoryException {
			final String username = (String)requestParser.getParameterValue("username");
			final String password = (String)requestParser.getParameterValue("password");
			final String workspace = (String)requestParser.getParameterValue("workspace");
			// The workspace is optional: a request carrying only username and password goes to the
			// two-argument login, while adding a workspace value selects the three-argument form.
			if (workspace != null)
				repository.login(username, password, workspace);
			else
				repository.login(username, password);
		}
	}

	static class LogoutProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			repository.logout();
		}
	}

	/**
	 * Lists entries under a path, optionally as of a label, and streams each RepositoryEntry into
	 * a list in the response.
	 */
	static class GetListingProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String) requestParser.getParameterValue("path");
			final String label = (String) requestParser.getParameterValue("label");
			// Declared as a raw List, so the element type is not checked until each element is
			// taken from the iterator.
			final List listing;
			if (label != null)
				listing = repository.getListing(path, label);
			else
				listing = repository.getListing(path);
			// The bracket is written even when the listing is empty, so the client gets an empty
			// list rather than no value.
			serverResponse.startList();
			// Each element is treated as a RepositoryEntry; an element of another type would throw
			// ClassCastException after startList had already been written.
			for (Iterator<RepositoryEntry> iter = listing.iterator(); iter.hasNext(); ) {
				final RepositoryEntry entry = iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Runs a text search under a base location and streams each SearchResult in list form.
	 */
	static class SearchForTextProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String searchText = (String) requestParser.getParameterValue("text");
			final String baseLocation = (String) requestParser.getParameterValue("baseLocation");
			// This flag must arrive as a Boolean object, unlike the string-encoded flags other
			// handlers read; a missing value makes the auto-unboxing throw NullPointerException,
			// and a String value throws ClassCastException.
			final boolean advancedTextSearch = (Boolean) requestParser.getParameterValue("advancedTextSearch");
			// The base location is passed as received, even when it is null; this handler picks no
			// overload.
			final List listing = repository.searchForText(searchText, baseLocation, advancedTextSearch);
			serverResponse.startList();
			for (Iterator<SearchResult> iter = listing.iterator(); iter.hasNext(); ) {
				final SearchResult entry = iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Searches by name using only the text parameter and streams the SearchResult entries as a
	 * list.
	 */
	static class SearchForNameProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String searchText = (String) requestParser.getParameterValue("text");
			final List listing = repository.searchForName(searchText);
			serverResponse.startList();
			for (Iterator<SearchResult> iter = listing.iterator(); iter.hasNext(); ) {
				final SearchResult entry = iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Searches for a type by text and base location and returns the results as a list.
	 */
	static class SearchForTypeProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String searchText = (String) requestParser.getParameterValue("text");
			// The parameter key is "baseLocation" even though the local variable is named
			// location, so the client must send "baseLocation".
			final String location = (String) requestParser.getParameterValue("baseLocation");
			final List listing = repository.searchForType(searchText, location);
			serverResponse.startList();
			for (Iterator<SearchResult> iter = listing.iterator(); iter.hasNext(); ) {
				final SearchResult entry = iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Looks up results for one import path and streams each SearchResult into a list.
	 */
	static class SearchImportsProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String importPath = (String) requestParser.getParameterValue("importPath");
			final List listing = repository.searchImports(importPath);
			serverResponse.startList();
			for (Iterator<SearchResult> iter = listing.iterator(); iter.hasNext(); ) {
				final SearchResult entry = iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Searches for text within a list of types and writes each result into a response list.
	 */
	static class SearchForTextInTypesProcessor implements ICommandProcessor {
		@SuppressWarnings("unchecked")
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String searchText = (String) requestParser.getParameterValue("searchText");
			// The cast is unchecked, so a list holding non-String elements passes this line and
			// fails only where the repository uses those elements.
			final List<String> types = (List<String>) requestParser.getParameterValue("types");
			final List<SearchResult> listing = repository.searchForTextInTypes(searchText, types);
			serverResponse.startList();
			// Here the repository returns a typed List<SearchResult>, so no per-element cast is
			// needed, unlike the raw-list handlers.
			for (SearchResult searchResult : listing) {
				serverResponse.addValue(searchResult);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Takes no parameters and streams every RepositoryEntry from the full listing in list form.
	 */
	static class GetFullListingProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final List listing = repository.getFullListing();
			serverResponse.startList();
			for (Iterator<RepositoryEntry> iter = listing.iterator(); iter.hasNext(); ) {
				final RepositoryEntry entry = iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Creates a package at the given path and adds nothing to the response.
	 */
	static class CreatePackageProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.createPackage(path);
		}
	}

	/**
	 * Fetches a single RepositoryEntry for a path and writes it as a single value, not as a list.
	 */
	static class GetInfoProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String) requestParser.getParameterValue("path");
			final RepositoryEntry entry = repository.getInfo(path);
			serverResponse.addValue(entry);
		}
	}

	/**
	 * Returns one IRepositoryObject for a path, read at a label when one is given and at the
	 * default version when label is absent.
	 */
	static class GetObjectProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String label = (String)requestParser.getParameterValue("label");
			final IRepositoryObject obj;
			// A null label selects the one-argument getObject, so omitting the parameter is
			// different from sending a label.
			if (label != null)
				obj = repository.getObject(path, label);
			else
				obj = repository.getObject(path);
			serverResponse.addValue(obj);
		}
	}

	/**
	 * Reads an object at a named version; both parameters are passed through without checks.
	 */
	static class GetObjectAtVersionProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String versionName = (String)requestParser.getParameterValue("versionName");
			final IRepositoryObject obj = repository.getObjectAtVersion(path, versionName);
			serverResponse.addValue(obj);
		}
	}

	/**
	 * Addresses the object by parent path plus child name rather than by a full path, at the given
	 * version.
	 */
	static class GetChildObjectAtVersionProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String parentPath = (String)requestParser.getParameterValue("parentPath");
			final String childName = (String)requestParser.getParameterValue("childName");
			final String versionName = (String)requestParser.getParameterValue("versionName");
			final IRepositoryObject obj = repository.getChildObjectAtVersion(parentPath, childName, versionName);
			serverResponse.addValue(obj);
		}
	}
	

	
	/**
	 * Releases a lock on a path, optionally recursively, and writes nothing back.
	 */
	static class UnlockProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String value = (String)requestParser.getParameterValue("recursive");
			// Boolean.valueOf(String) is true only for "true" in any letter case; null, "yes" or
			// "1" all give false, so a missing flag means a non-recursive unlock.
			boolean recursive = Boolean.valueOf(value).booleanValue();
			repository.unlock(path, recursive);
		}
	}

	/**
	 * Stores an object sent by the client at the given path; no value is returned.
	 */
	static class PutObjectProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			String path = (String)requestParser.getParameterValue("path");
			// The object parameter must already be decoded into an IRepositoryObject by the
			// parser; any other type throws ClassCastException here.
			IRepositoryObject obj = (IRepositoryObject)requestParser.getParameterValue("object");
			repository.putObject(path, obj);
		}
	}

	/**
	 * Deletes the item at the path and returns nothing.
	 */
	static class DeleteProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.delete(path);
		}
	}

	/**
	 * Starts indexing the whole workspace with no parameters and no response value.
	 */
	static class IndexWorkspaceProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			repository.indexWorkspace();
		}
	}

	/**
	 * Indexes a single path; no value is returned.
	 */
	static class IndexPathProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.indexPath(path);
		}
	}

	/**
	 * Reads one named property of a path, at a label if one is supplied, and writes it as a single
	 * value.
	 */
	static class GetPropertyProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String) requestParser.getParameterValue("path");
			final String propertyName = (String)requestParser.getParameterValue("propertyName");
			final String label = (String)requestParser.getParameterValue("label");
			final IProperty property;
			// As with getObject, the presence of label alone decides between the two- and
			// three-argument overloads.
			if (label != null)
				property = repository.getProperty(path, propertyName, label);
			else
				property = repository.getProperty(path, propertyName);
			serverResponse.addValue(property);
		}
	}

	/**
	 * Stores a property object on a path under the given name.
	 */
	static class SetPropertyProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String propertyName = (String)requestParser.getParameterValue("propertyName");
			// The property value arrives as a decoded IProperty object rather than a string.
			final IProperty property = (IProperty) requestParser.getParameterValue("property");
			repository.setProperty(path, propertyName, property);
		}
	}

	/**
	 * Moves an item from the source path to the target path; no value is sent back.
	 */
	static class MoveProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String sourcePath = (String)requestParser.getParameterValue("sourcePath");
			final String targetPath = (String)requestParser.getParameterValue("targetPath");
			repository.move(sourcePath, targetPath);
		}
	}

	/**
	 * Copies an item from the source path to the target path; no value is sent back.
	 */
	static class CopyProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String sourcePath = (String)requestParser.getParameterValue("sourcePath");
			final String targetPath = (String)requestParser.getParameterValue("targetPath");
			repository.copy(sourcePath, targetPath);
		}
	}

	/**
	 * Commits changes under a path with a message, and the only value sent back is the boolean
	 * returned by checkin.
	 */
	static class CheckinProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String message = (String)requestParser.getParameterValue("message");
			final String value = (String)requestParser.getParameterValue("recursive");
			// Same string-to-boolean rule as unlock: only "true", ignoring case, makes the
			// check-in recursive.
			boolean recursive = Boolean.valueOf(value).booleanValue();
			boolean changesMade = repository.checkin(path, message, recursive);
			// A single boolean is written, not a list, so the client reads exactly one value for
			// this command.
			serverResponse.addValue(changesMade);
		}
	}

	/**
	 * Reports as one boolean whether an index exists.
	 */
	static class HasIndexProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			boolean indexExists = repository.hasIndex();
			serverResponse.addValue(indexExists);
		}
	}

	/**
	 * Reports as one boolean whether the index is up to date.
	 */
	static class IsIndexUpToDateProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			boolean upToDate = repository.isIndexUpToDate();
			serverResponse.addValue(upToDate);
		}
	}

	/**
	 * Reports as one boolean whether the index is corrupted.
	 */
	static class IsIndexCorruptedProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			boolean corrupted = repository.isIndexCorrupted();
			serverResponse.addValue(corrupted);
		}
	}

	/**
	 * Refreshes the index for a single path and writes nothing.
	 */
	static class RefreshIndexProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.refreshIndex(path);
		}
	}

	/**
	 * Checks out a path, optionally recursively, with no response value.
	 */
	static class CheckoutProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String value = (String)requestParser.getParameterValue("recursive");
			// A missing or non-"true" recursive parameter gives false, so the default is a
			// non-recursive checkout.
			boolean recursive = Boolean.valueOf(value).booleanValue();
			repository.checkout(path, recursive);
		}
	}

	/**
	 * Updates a path either to the default version or to a given label.
	 */
	static class UpdateProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String label = (String)requestParser.getParameterValue("label");
			// The null test is the reverse of the one in GetObjectProcessor, but the mapping is
			// the same: no label selects the one-argument overload.
			if (label == null)
				repository.update(path);
			else
				repository.update(path, label);
		}
	}

	/**
	 * Replaces the working copy of a path with a named version; no value is returned.
	 */
	static class ReplaceProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			// The client must send the version under the key "versionTag"; a request using
			// "versionName" would pass null here.
			final String versionName = (String)requestParser.getParameterValue("versionTag");
			repository.replace(path, versionName);
		}
	}

	/**
	 * Reverts local changes at a path, with no response value.
	 */
	static class RevertProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.revert(path);
		}
	}

	/**
	 * Resolves a conflict at the path using the local copy; no value is returned.
	 */
	static class ResolveUsingMineProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.resolveUsingMine(path);
		}
	}

	/**
	 * Resolves a conflict at the path using the incoming copy; no value is returned.
	 */
	static class ResolveUsingTheirsProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.resolveUsingTheirs(path);
		}
	}

	/**
	 * Marks a conflict at the path as resolved by merging; no value is returned.
	 */
	static class ResolveAsMergedProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.resolveAsMerged(path);
		}
	}

	/**
	 * Attaches a label to a path; both values are passed through unchanged.
	 */
	static class AddLabelProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String label = (String)requestParser.getParameterValue("label");
			repository.addLabel(path, label);
		}
	}

	/**
	 * Removes a label from a path; both values are passed through unchanged.
	 */
	static class RemoveLabelProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String label = (String)requestParser.getParameterValue("label");
			repository.removeLabel(path, label);
		}
	}

	/**
	 * Creates a userspace with the given name and writes nothing back.
	 */
	static class CreateUserspaceProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			// The name is read from the "userspace" key, not from "name".
			final String name = (String)requestParser.getParameterValue("userspace");
			repository.createUserspace(name);
		}
	}

	/**
	 * Recognized as a command, yet it never reaches the repository and always fails.
	 */
	static class CreateModuleProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			// Because this throws, processRequest propagates the exception instead of returning
			// false, so a "createModule" request is told apart from an unknown command.
			throw new GTRepositoryException("not needed");
		}
	}

	/**
	 * Asks the repository for a module by name, optionally at a label.
	 */
	static class GetModuleProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String moduleName = (String)requestParser.getParameterValue("moduleName");
			final String label = (String)requestParser.getParameterValue("label");
			// A null label selects the one-argument getModule; whatever that call returns is not
			// written to serverResponse.
			if (label == null)
				repository.getModule(moduleName);
			else
				repository.getModule(moduleName, label);
		}
	}

	/**
	 * Sends the repository's capabilities as a set rather than a list, so the client must read a
	 * set bracket.
	 */
	static class GetCapabilitiesProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final Set capabilities = repository.getCapabilities();
			// The set bracket is written even when there are no capabilities.
			serverResponse.startSet();
			for (Iterator iter = capabilities.iterator(); iter.hasNext(); ) {
				// Each capability must be a String; any other element throws ClassCastException
				// after startSet has been written.
				final String capability = (String)iter.next();
				serverResponse.addValue(capability);
			}
			serverResponse.endSet();
		}
	}

	/**
	 * Inherits the shared string-list writer, so it only has to fetch the module names.
	 */
	static class GetModulesProcessor extends CommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final List modules = repository.getModules();
			// The modules are written as a list of strings; a non-String element would throw
			// ClassCastException inside the helper.
			setCollectionOfStringsAsServerResponse(serverResponse, modules);
		}
	}

	/**
	 * Abstract base that adds a helper for writing a collection of strings as a list;
	 * processCommand is still left to each subclass.
	 */
	static abstract class CommandProcessor implements ICommandProcessor {
		protected void setCollectionOfStringsAsServerResponse(
				ServerResponse serverResponse, Collection listOfStrings) {
			// The list bracket is always emitted, so an empty collection still reaches the client
			// as an empty list.
			serverResponse.startList();
			for (Iterator iter = listOfStrings.iterator(); iter.hasNext(); ) {
				// Elements are cast to String one at a time, so a wrong-typed element throws after
				// some values have already been written.
				final String result = (String) iter.next();
				serverResponse.addValue(result);
			}
			serverResponse.endList();
		}
	}
	
	/**
	 * Sends the labels of a path as a list of strings through the shared helper.
	 */
	static class GetLabelsProcessor extends CommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final List labels = repository.getLabels(path);
			setCollectionOfStringsAsServerResponse(serverResponse, labels);
		}
	}

	/**
	 * Fetches the version history of a path and writes it as one IVersionHistory value.
	 */
	static class GetVersionHistoryProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final IVersionHistory versionHistory = repository.getVersionHistory(path);
			serverResponse.addValue(versionHistory);
		}
	}

	/**
	 * Lists the file paths tied to a revision number under a path, as a list of strings.
	 */
	static class GetAssociatedFilePathsProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String revNo = (String)requestParser.getParameterValue("revisionNumber");
			// The revision number arrives as a string and is parsed here; for example "42" becomes
			// 42, while null or "4x" throws NumberFormatException, which is unchecked and not a
			// GTRepositoryException.
			final List result = repository.getAssociatedFilePaths(Integer.parseInt(revNo), 
					(String)requestParser.getParameterValue("path"));
			serverResponse.startList();
			for (Iterator resultIter = result.iterator(); resultIter.hasNext(); ) {
				final String path = (String)resultIter.next();
				serverResponse.addValue(path);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Streams every RepositoryUserInfo from the user list into a list in the response.
	 */
	static class GetUserListProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final List list = repository.getUserList();
			serverResponse.startList();
			for (Iterator iter = list.iterator(); iter.hasNext(); ) {
				final RepositoryUserInfo info = (RepositoryUserInfo)iter.next();
				serverResponse.addValue(info);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Adds a user described by a decoded RepositoryUserInfo object; nothing is returned.
	 */
	static class AddUserProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final RepositoryUserInfo info = (RepositoryUserInfo)requestParser.getParameterValue("info");
			repository.addUser(info);
		}
	}

	/**
	 * Updates a user from a decoded RepositoryUserInfo object; nothing is returned.
	 */
	static class UpdateUserProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final RepositoryUserInfo info = (RepositoryUserInfo)requestParser.getParameterValue("info");
			repository.updateUser(info);
		}
	}

	/**
	 * Deletes a user identified only by name.
	 */
	static class DelUserProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			// This uses the same "username" key as login.
			final String name = (String)requestParser.getParameterValue("username");
			repository.delUser(name);
		}
	}

	/**
	 * Reports as one boolean whether the path exists.
	 */
	static class ExistsProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			boolean exists = repository.exists(path);
			serverResponse.addValue(exists);
		}
	}

	/**
	 * Asks the repository to shut down; no value is written, and the command takes no parameters.
	 */
	static class ShutdownProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			repository.shutdown();
		}
	}

	/**
	 * Fetches the bytes for a module, given its name, a label and the manifest contents, and
	 * writes them as one value.
	 */
	static class GetModuleContentsProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String moduleName = (String)requestParser.getParameterValue("moduleName");
			final String label = (String)requestParser.getParameterValue("label");
			final String manifestContents = (String)requestParser.getParameterValue("manifestContents");
			// Unlike the other label-taking handlers, no overload is chosen here: a null label is
			// passed straight to the repository.
			byte[] bytes = repository.getModuleContents(moduleName, label, manifestContents);
			serverResponse.addValue(bytes);
		}
	}

	/**
	 * Refreshes the version information for one path; no value is returned.
	 */
	static class RefreshVersionInfoProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			repository.refreshVersionInfo(path);
		}
	}

	/**
	 * Sends the changes a revert of the path would make, one VersionControlChange per list
	 * element.
	 */
	static class GetChangeSetForRevertProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final List changeSet = repository.getChangeSetForRevert(path);
			serverResponse.startList();
			for (Iterator changeSetIter = changeSet.iterator(); changeSetIter.hasNext(); ) {
				final VersionControlChange change = (VersionControlChange)changeSetIter.next();
				serverResponse.addValue(change);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Sends the changes a commit of the path would include, as a list of VersionControlChange.
	 */
	static class GetChangeSetForCommitProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final List changeSet = repository.getChangeSetForCommit(path);
			serverResponse.startList();
			for (Iterator changeSetIter = changeSet.iterator(); changeSetIter.hasNext(); ) {
				final VersionControlChange change = (VersionControlChange)changeSetIter.next();
				serverResponse.addValue(change);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Sends the changes an update of the path would bring in, as a list of VersionControlChange.
	 */
	static class GetChangeSetForUpdateProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final List changeSet = repository.getChangeSetForUpdate(path);
			serverResponse.startList();
			for (Iterator changeSetIter = changeSet.iterator(); changeSetIter.hasNext(); ) {
				final VersionControlChange change = (VersionControlChange)changeSetIter.next();
				serverResponse.addValue(change);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Streams the items in conflict under path. A null list (no version control) writes no value,
	 * so the client gets null too.
	 */
	static class GetFilesWithConflictsProcessor implements ICommandProcessor {
		/**
		 * Only this handler treats a null list from the repository as a normal case; the other
		 * list handlers call iterator() on the result with no null check.
		 */
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final List conflicts = repository.getFilesWithConflicts(path);
			// An early return here leaves the response without even an empty list, which is how
			// the client tells null apart from an empty conflict list.
			if (conflicts == null)
				return;
			serverResponse.startList();
			for (Iterator conflictIter = conflicts.iterator(); conflictIter.hasNext(); ) {
				final VersionControlChange change = (VersionControlChange)conflictIter.next();
				serverResponse.addValue(change);
			}
			serverResponse.endList();
		}
	}

	/**
	 * Returns as one boolean the repository's show-deleted-files setting; no parameters are read.
	 */
	static class ShowDeletedFilesProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final boolean result = repository.showDeletedFiles();
			serverResponse.addValue(result);
		}
	}

	/**
	 * Forwards a single flag, read from the "index" parameter, to disableIndexWorkspace.
	 */
	static class DisableIndexWorkspaceProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String value = (String)requestParser.getParameterValue("index");
			// Only "true", ignoring case, gives true; a missing parameter passes false.
			final boolean index = Boolean.valueOf(value).booleanValue();
			repository.disableIndexWorkspace(index);
		}
	}

	/**
	 * Returns the lock owner of a path as one string value, which may be null if the repository
	 * returns null.
	 */
	static class GetLockOwnerProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final String result = repository.getLockOwner(path);
			serverResponse.addValue(result);
		}
	}

	/**
	 * The result answers whether the index needs an upgrade.
	 */
	static class DoesIndexRequireUpgradeProcessor implements ICommandProcessor {
		/**
		 * Takes no parameters and sends one boolean.
		 */
		public void processCommand(IRepository repository,
				ClientRequestParser requestParser,
				ServerResponse serverResponse) throws GTRepositoryException {
			final boolean requiresUpgrade = repository.doesIndexRequireUpgrade();
			serverResponse.addValue(requiresUpgrade);
		}
	}
	
	/**
	 * Plural form of the type search: it reads the same "text" and "baseLocation" keys but calls
	 * searchForTypes.
	 */
	static class SearchForTypesProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository, ClientRequestParser requestParser, ServerResponse serverResponse) throws GTRepositoryException {
			final String searchText = (String) requestParser.getParameterValue("text");
			final String location = (String) requestParser.getParameterValue("baseLocation");
			final List listing = repository.searchForTypes(searchText, location);
			serverResponse.startList();
			for (Iterator iter = listing.iterator(); iter.hasNext();) {
				// Each element is cast to SearchResult individually because the repository returns
				// a raw List.
				final SearchResult entry = (SearchResult)iter.next();
				serverResponse.addValue(entry);
			}
			serverResponse.endList();
		}
	}
	
	/**
	 * Sends as one boolean whether the repository reports a logged-in session; the request
	 * parameters are ignored.
	 */
	static class IsLoggedInProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository, ClientRequestParser requestParser, ServerResponse serverResponse) throws GTRepositoryException {
			final boolean isLoggedIn = repository.isLoggedIn();
			serverResponse.addValue(isLoggedIn);
		}
	}
	
	/**
	 * Checks the encoding of a path and repairs it if needed, then sends back as one boolean
	 * whether a change was made.
	 */
	static class CheckAndFixEncodingProcessor implements ICommandProcessor {
		public void processCommand(IRepository repository, ClientRequestParser requestParser, ServerResponse serverResponse) throws GTRepositoryException {
			final String path = (String)requestParser.getParameterValue("path");
			final boolean wasFixed = repository.checkAndFixEncoding(path);
			serverResponse.addValue(wasFixed);
		}
	}
}
