package com.norlabex.repository.security;

import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.repository.GTRepositoryException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Main security access for the repository
 */
public class RepositorySecurityHelper implements IRepositorySecurityHelper {
	private String dataPath;



	
	public RepositorySecurityHelper(String dataPath) {
		this.dataPath = dataPath;
	}
	





	public synchronized String[] findUserFields(String name) throws GTRepositoryException {
		try {

	
			BufferedReader reader = createDataFileReader();
			String[] fields = findUserFields(reader, name);
			reader.close();
			return fields;	
			
		} catch(IOException ex) {
			throw new GTRepositoryException("Failed to authenticate, " + ex.getMessage());
		}
		
	}


	protected BufferedReader createDataFileReader() throws IOException {
		// A missing data file is first created with the default accounts, so reads and appends
		// always find one.
		ensureDataFileExists(dataPath);
		BufferedReader reader = new BufferedReader(new FileReader(dataPath));
		return reader;
	}
	
	protected PrintWriter createDataFileAppender() throws IOException {
		ensureDataFileExists(dataPath);
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(dataPath, true)));
		return writer;
	}

	private static void ensureDataFileExists(String dataPath) throws IOException {
		File dataFile = new File(dataPath);
	
		if(!dataFile.exists()) {
			createDefaultDataFile(dataFile);
		}
	}
	
	protected File createTemporaryFile() throws IOException {
		// We do not lock the underlying data file
		// as we will first write data out to a temporary file and 
		// then copy over the old file when we have finished.
		// When we copy over, we first synchronise on this object
		// so we should not copy over the file whilst another thread 
		// is trying to use it.
        File dataFile = new File(dataPath);
        // Creating the temporary file beside the data file keeps the move in replaceDataFile
        // within one directory.
        File tempFile = File.createTempFile("RSH", ".tmp", dataFile.getParentFile());
        return tempFile;

	}

	protected PrintWriter createFileWriter(File tempFile) throws IOException {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile, true)));
		return writer;
	}
	
	
	/**
	 * Line format is name,password[,realname[,description]]; the second account has no real name.
	 */
	protected static void createDefaultDataFile(File dataFile) throws IOException {
		PrintWriter writer = new PrintWriter(new FileWriter(dataFile));
		writer.println("admin,admin,Administrator");
		writer.println("gtx_system,gtx_system");
		writer.close();
	}

	protected void replaceDataFile(File tempFile) throws IOException {
		File originalFile = new File(dataPath);
        Files.move(tempFile.toPath(), originalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	




	/**
	 * Only the text before the first comma is compared, case-sensitively, and the first match
	 * wins. Lines without a comma are skipped. Returns null when nothing matches, including for a
	 * null name.
	 */
	static String[] findUserFields(BufferedReader reader, String name) throws IOException {
		String	line = null;
		while ((line = reader.readLine()) != null) {
			int pos = line.indexOf(',');
			if (pos == -1) {
				// Bad line
				continue;
			}
			String nameFieldValue = line.substring(0, pos);
			if (nameFieldValue.equals(name)) {
				String [] fields = line.split(",");
				return fields;
			}
		}
		return null;
	}
	
	/**
	 * The switch falls through on purpose. Four or more fields set the description, real name and
	 * name; three set the real name and name; one or two set only the name. The password is never
	 * copied. Because split drops trailing empty strings, "bob,pw,," gives two fields, so the real
	 * name and description stay null.
	 */
	private RepositoryUserInfo constructUserInfo(String[] fields) {
		String description = null;
		String realname = null;
		String name = null;
		
		switch (fields.length) {
		default:
			description = fields[ 3];
		case 3:
			realname = fields[ 2];
		case 2:
		case 1:
			name = fields[ 0];
		case 0:
			break;
		}
		RepositoryUserInfo userInfo = new RepositoryUserInfo(name, null, realname, description);
		return userInfo;
	}

	public synchronized List<RepositoryUserInfo> getUserList() throws GTRepositoryException {
		try {
			List<RepositoryUserInfo> list = new LinkedList<RepositoryUserInfo>();
	
			BufferedReader reader = createDataFileReader();
			String	line = null;
			while ((line = reader.readLine()) != null) {
				// A blank line splits to one empty field and so becomes an entry with an empty
				// name.
				String [] fields = line.split(",");
				RepositoryUserInfo userInfo = constructUserInfo(fields);
				list.add(userInfo);
			}
			reader.close();
			
			return list;
		} catch (IOException e) {
			throw new GTRepositoryException("Failed to read user data", e);
		}
	}
	
	/**
	 * Always writes four fields, name,password,realname,description, with null written as empty.
	 */
	protected void writeUserInfo(PrintWriter writer, RepositoryUserInfo userInfo) {
		writer.print(userInfo.getName() != null ? userInfo.getName() : "");
		writer.print(",");
		// Both branches are char[], so print(char[]) writes the characters themselves.
		writer.print(userInfo.getPassword() != null ? userInfo.getPassword() : "".toCharArray());
		writer.print(",");
		writer.print(userInfo.getRealname() != null ? userInfo.getRealname() : "");	
		writer.print(",");
		writer.print(userInfo.getDescription() != null ? userInfo.getDescription() : "");
		writer.println();
	}

	/**
	 * Streams every line through the callback into a temporary file and moves that over the data
	 * file only after everything succeeded. On any failure the temporary file is deleted and the
	 * data file is left as it was.
	 */
	private synchronized void updateDataFile(UpdateCallback callback) throws GTRepositoryException {
		// Read the data in and write it straight back out
		// As some lines will be modified, new lines will be added and lines
		// may be removed
		// NB. only single threaded access will occur
		BufferedReader reader = null;
		PrintWriter writer = null;
		File tempFile = null;
		try {
			reader = createDataFileReader();
			tempFile = createTemporaryFile();
	        writer = createFileWriter(tempFile);
			String line = null;
			while ((line = reader.readLine()) != null) {
				callback.handleLine(writer, line);
			}
			callback.handleFinished(writer);
			reader.close();
			writer.close();
			// PrintWriter never throws IOException, so checkError is the only sign of a failed
			// write. It comes after close so that errors from the final flush are counted too.
			if (writer.checkError()) {
				throw new IOException("Failed to write " + tempFile);
			}
			
			
			// We move the temporary file over the original file
			replaceDataFile(tempFile);

			
		} catch (IOException | GTRepositoryException e) {


			
			// Preserve original stack trace, ignore these
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
			if (writer != null) {
				writer.close();
			}
			if (tempFile != null) {
				tempFile.delete();
			}
			// Callback rejections such as a duplicate or unknown user pass through unchanged; only
			// I/O failures are wrapped.
			if (e instanceof GTRepositoryException) {
				throw (GTRepositoryException) e;
			}
	
			throw new GTRepositoryException("IOException occurred whilst updating data file", e);
		}
	}

	
	

	/**
	 * Copies every line unchanged and appends the new user last, only if no line already has that
	 * name. A duplicate makes the whole update fail.
	 */
	class AddUserCallback implements UpdateCallback {

		private RepositoryUserInfo userInfo;
		private String name;
		private boolean found;

		public AddUserCallback(RepositoryUserInfo userInfo) {
			this.userInfo = userInfo;
			this.name = userInfo.getName();
			found = false;
		}

		public void handleLine(PrintWriter writer, String line) {
			String[] fields = line.split(",");
			if (fields.length > 0) {
				if (fields[0].equals(name)) {
					// Do not add a duplicate
					found = true;
				}
			}
			writer.println(line);
		}

		public void handleFinished(PrintWriter writer) throws GTRepositoryException {
			if (found) {
				throw new GTRepositoryException("Could not add user as they already exist '" + name + "'");
			} else {
				writeUserInfo(writer, userInfo);
			}
		}

	}

	class UpdateUserCallback implements UpdateCallback {
		private RepositoryUserInfo userInfo;
		private String name;
		private boolean replaced;

		public UpdateUserCallback(RepositoryUserInfo userInfo) {
			this.userInfo = userInfo;
			this.name = userInfo.getName();
			replaced = false;
		}

		public void handleLine(PrintWriter writer, String line) {
			String[] fields = line.split(",");
			if (fields.length > 0) {
				if (fields[0].equals(name)) {
					// A null password keeps the stored one from the second field. A stored line
					// holding only a name gets an empty password.
					if (userInfo.getPassword() == null && fields.length > 1) {
						userInfo = new RepositoryUserInfo(userInfo.getName(), fields[1].toCharArray(),
								userInfo.getRealname(), userInfo.getDescription());
					}
					writeUserInfo(writer, userInfo);
					replaced = true;
					// Returning here stops the old line from also being written. Every line with
					// this name is replaced.
					return;
				}
			}
			writer.println(line);
		}

		public void handleFinished(PrintWriter writer) throws GTRepositoryException {
			if (replaced) {
				// Good, do nothing
			} else {
				throw new GTRepositoryException("No line matched, failed to update user '" + name + "'");
			}
		}

	}

	class DeleteUserCallback implements UpdateCallback {
		private String name;
		private boolean deleted;

		public DeleteUserCallback(String name) {
			this.name = name;
			deleted = false;
		}

		public void handleLine(PrintWriter writer, String line) {
			String[] fields = line.split(",");
			// Drops every line whose first field equals the name.
			if (fields.length > 0 && fields[0].equals(name)) {
				deleted = true;
			} else {
				writer.println(line);
			}
		}

		public void handleFinished(PrintWriter writer) throws GTRepositoryException {
			if (deleted) {
				// Good, do nothing
			} else {
				throw new GTRepositoryException("No line matched, failed to delete user '" + name + "'");
			}
		}

	}

	/**
	 * handleLine is called once per data file line, in order, then handleFinished once. An
	 * exception from handleFinished discards the whole rewrite.
	 */
	interface UpdateCallback {
		void handleLine(PrintWriter writer, String line);

		void handleFinished(PrintWriter writer) throws GTRepositoryException;

	}

	/**
	 * Add a user to the data file.
	 * 
	 * @param userInfo
	 * @throws GTRepositoryException
	 */
	public synchronized void addUser(RepositoryUserInfo userInfo) throws GTRepositoryException {
		// Runs before the file is touched, so a rejected field leaves the data file unchanged.
		checkUserFields(userInfo);
		// Read the data in and write it straight back out
		UpdateCallback callback = new AddUserCallback(userInfo);
		updateDataFile(callback);
	}

	/**
	 * Alters the specified user by name if found. If the userInfo does not
	 * specify a password then the existing password will not be changed.
	 * 
	 * @param userInfo
	 * @throws GTRepositoryException
	 */
	public synchronized void updateUser(RepositoryUserInfo userInfo) throws GTRepositoryException {
		checkUserFields(userInfo);
		UpdateCallback callback = new UpdateUserCallback(userInfo);
		updateDataFile(callback);
	}

	/**
	 * The data file has one user per line with comma separated fields and no escaping, so a
	 * field holding a comma or a line break is refused.
	 */
	private static void checkUserFields(RepositoryUserInfo userInfo) throws GTRepositoryException {
		String password = userInfo.getPassword() != null ? new String(userInfo.getPassword()) : null;
		for (String field : new String[] {userInfo.getName(), password, userInfo.getRealname(), userInfo.getDescription()}) {
			if (field != null && (field.indexOf(',') != -1 || field.indexOf('\n') != -1 || field.indexOf('\r') != -1)) {
				throw new GTRepositoryException("User fields may not contain commas or line breaks");
			}
		}
	}

	/**
	 * No field check is needed here, because the name is only compared and never written.
	 */
	public synchronized void delUser(String name) throws GTRepositoryException {
		UpdateCallback callback = new DeleteUserCallback(name);
		updateDataFile(callback);
	}

	private boolean passwordMatches(String fields[], char[] password) {
		if (fields == null || fields.length < 2) {
			return false;
		}
		char[] fieldPassword = fields[1].toCharArray();
		// Compares only the second field. A null password never matches, because the stored value
		// is never null.
		return Arrays.equals(password, fieldPassword);
	}

	public synchronized boolean validLogin(String username, char[] password) {
		try {
			String[] fields = findUserFields(username);
			return passwordMatches(fields, password);
		} catch (GTRepositoryException err) {
			return false;
		}
	}

}
