// Runs the file-system repository as a caller joins it: writes users.dat into the folder given,
// configures FileSystemRepositoryFactory, logs in, stores and reads back objects and a property,
// lists, moves and deletes, and prints what it read back.
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.BinaryRepositoryObject;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.TextProperty;
import com.norlabex.repository.TextRepositoryObject;
import com.norlabex.repository.filesystem.FileSystemRepositoryFactory;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Each step depends on the one before it: the folder and users.dat come before the factory is
 * configured, login comes before any repository call, and logout comes last.
 */
public class RepositoryExample {

	public static void main(String[] args) throws Exception {
		// args[0] must be given, or the program fails at once with an
		// ArrayIndexOutOfBoundsException; mkdirs leaves an existing folder as it is.
		File base = new File(args[0]);
		base.mkdirs();
		// PrintWriter replaces any existing users.dat, and the try block closes the writer so the
		// account line is on disk before login reads it.
		try (PrintWriter users = new PrintWriter(new File(base, "users.dat"))) {
			users.println("admin,admin,Administrator,Repository administrator");
		}

		Properties props = new Properties();
		// The absolute path makes the base folder independent of the working directory the
		// repository later resolves paths against.
		props.setProperty("repository.filesystem.base.path", base.getAbsolutePath());
		FileSystemRepositoryFactory factory = new FileSystemRepositoryFactory();
		factory.configure(new JavaPropertyProvider(props));
		IRepository repository = factory.newInstance();
		repository.login("admin", "admin", "default");

		// The parent package is created before the package inside it.
		repository.createPackage("/demo");
		repository.createPackage("/demo/pages");
		repository.putObject("/demo/pages/Welcome", new TextRepositoryObject("Welcome", "", "xml",
				"<?xml version=\"1.0\"?>\n<!DOCTYPE Page []>\n<Page title=\"Welcome\"/>\n"));
		repository.putObject("/demo/pages/logo", new BinaryRepositoryObject("logo", "", "gif",
				new byte[] {'G', 'I', 'F', '8', '9', 'a'}));

		IRepositoryObject type = repository.getObject("/demo/pages/Welcome");
		System.out.println("type " + type.getName() + " (" + type.getTypename() + "): " + type.getValue());
		IRepositoryObject binary = repository.getObject("/demo/pages/logo");
		// The cast relies on a binary object's value being a byte array, and US-ASCII turns each
		// byte into one character.
		System.out.println("binary " + binary.getName() + "." + binary.getExtension() + ": "
				+ new String((byte[]) binary.getValue(), "US-ASCII"));

		repository.setProperty("/demo/pages/Welcome", "author", new TextProperty("Ada"));
		System.out.println("property author = " + repository.getProperty("/demo/pages/Welcome", "author").getValue());

		// Listing elements come back untyped and are cast to RepositoryEntry; packages print with
		// a trailing "/", other entries as name.extension, such as "listed logo.gif".
		for (Object entry : repository.getListing("/demo/pages")) {
			RepositoryEntry e = (RepositoryEntry) entry;
			System.out.println("listed " + e.getName() + (e.isPackage() ? "/" : "." + e.getExtension()));
		}

		repository.move("/demo/pages/Welcome", "/demo/pages/Home");
		System.out.println("moved: Welcome exists " + repository.exists("/demo/pages/Welcome")
				+ ", Home exists " + repository.exists("/demo/pages/Home"));
		repository.delete("/demo/pages/Home");
		System.out.println("deleted: Home exists " + repository.exists("/demo/pages/Home"));
		repository.logout();
	}
}
