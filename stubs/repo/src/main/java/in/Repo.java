// Stand-in for the maker's object repository runtime that users' tests call (in.Repo.obj("Page.Element") etc.).
package in;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Reads the repository objects of the project, repo/&lt;Page&gt;.&lt;Element&gt;.obj (properties "by" = id, name or
 * xpath, "expression" and "context"), from the folder "repo" of the working folder: the project's when a test runs.
 */
public final class Repo {

	private Repo() {
	}

	private static File folder() {
		return new File("repo");
	}

	private static Properties load(File file) {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("No repository object " + file.getName(), e);
		}
		return properties;
	}

	private static Properties load(String qualifiedName) {
		return load(new File(folder(), qualifiedName + ".obj"));
	}

	private static By by(Properties obj) {
		String expression = obj.getProperty("expression");
		switch (obj.getProperty("by", "xpath")) {
		case "id":
			return By.id(expression);
		case "name":
			return By.name(expression);
		default:
			return By.xpath(expression);
		}
	}

	/** The locator of a repository object for a WebDriver. */
	public static By obj(String qualifiedName) {
		return by(load(qualifiedName));
	}

	/** The element of a repository object for SeeTestClient: "xpath=…", "id=…" or "name=…". */
	public static String element(String qualifiedName) {
		Properties obj = load(qualifiedName);
		return obj.getProperty("by", "xpath") + "=" + obj.getProperty("expression");
	}

	/** The zone (context) of a repository object for SeeTestClient, NATIVE by default. */
	public static String zone(String qualifiedName) {
		return load(qualifiedName).getProperty("context", "NATIVE");
	}

	/** Checks that every object of the page is found on the current screen; throws NoSuchElementException if not. */
	public static void verifyPage(WebDriver driver, String page) {
		File[] objs = folder().listFiles((dir, name) -> name.startsWith(page + ".") && name.endsWith(".obj"));
		if (objs == null || objs.length == 0) {
			throw new IllegalArgumentException("No repository page " + page);
		}
		for (File obj : objs) {
			driver.findElement(by(load(obj)));
		}
	}
}
