/*
 * Round-trips values through a ServerResponse's XML and back through ServerResponseParser. Each
 * test starts a response with response(), adds one value or a list, and roundTrip ends the
 * response, parses its XML and returns the parsed result. The cases are a date property holding
 * null, a list of version-control changes, and a version history whose versions link to each
 * other.
 */
package com.norlabex.repository.remote;

import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

import com.norlabex.common.repository.IVersion;
import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.session.gtx.VersionControlChange;
import com.norlabex.repository.DateProperty;
import com.norlabex.repository.VersionHistoryImpl;
import com.norlabex.repository.VersionImpl;

/**
 * Values parsed back by XMLUnwrapper from what XMLWrapper writes.
 */
public class XMLUnwrapperTest extends TestCase {

	/**
	 * The response must already be started; endResponse finishes it before getXML, so the parser
	 * receives a complete document.
	 */
	private static Object roundTrip(ServerResponse response) throws Exception {
		response.endResponse();
		ServerResponseParser parser = new ServerResponseParser();
		parser.parse(response.getXML());
		return parser.getResult();
	}

	private static ServerResponse response() {
		ServerResponse response = new ServerResponse();
		response.startResponse();
		return response;
	}

	public void testNullDatePropertyStaysNull() throws Exception {
		ServerResponse response = response();
		// The Date cast selects the Date constructor, and the test checks that a null value comes
		// back null rather than as some date.
		response.addValue(new DateProperty((Date) null));
		assertNull(((DateProperty) roundTrip(response)).getValue());
	}

	public void testChangeSet() throws Exception {
		ServerResponse response = response();
		response.startList();
		// A list of one change, so the parsed result is a List whose first element carries the
		// action back.
		response.addValue(new VersionControlChange("/core/Page.xml", "update"));
		response.endList();
		List changes = (List) roundTrip(response);
		assertEquals("update", ((VersionControlChange) changes.get(0)).getAction());
	}

	public void testVersionHistory() throws Exception {
		VersionImpl first = new VersionImpl("ann", "1", new Date(1000), "add", new String[0]);
		VersionImpl second = new VersionImpl("bob", "2", new Date(2000), "edit", new String[] {"latest"});
		// Links the two versions both ways: first has no predecessors and second as its successor,
		// second has first as its predecessor and no successors.
		first.setRelations(null, new IVersion[] {second});
		second.setRelations(new IVersion[] {first}, null);
		ServerResponse response = response();
		// The history is given the root version, the current revision "2" and its labels; the
		// parser must rebuild the chain from the root.
		response.addValue(new VersionHistoryImpl(first, "2", new String[] {"latest"}));
		IVersionHistory history = (IVersionHistory) roundTrip(response);
		assertEquals("2", history.getCurrentVersion());
		IVersion root = history.getRootVersion();
		assertEquals("ann", root.getAuthor());
		IVersion next = root.getSuccessors()[0];
		assertEquals("2", next.getRevision());
		assertEquals("edit", next.getMessage());
		assertEquals(new Date(2000), next.getDate());
		// assertSame shows the parser resolves the back link to the very root object it built, not
		// to a second copy.
		assertSame(root, next.getPredecessors()[0]);
		assertEquals("latest", next.getLabels()[0]);
	}
}
