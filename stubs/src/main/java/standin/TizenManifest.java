/*
 * Stand-in for what the Tizen SDK reads from a native project's tizen-manifest.xml (in the project
 * folder, and in an installed application's folder on the device): package id, version, the
 * application's id and executable, and whether it is an input method (IME) application.
 */
package standin;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class TizenManifest {
	public static final String FILE = "tizen-manifest.xml";
	private final Element manifest;
	private final Element application;

	private TizenManifest(Element manifest) {
		this.manifest = manifest;
		Element app = null;
		for (String tag : new String[] { "ui-application", "service-application", "ime-application" })
			if (app == null && manifest.getElementsByTagName(tag).getLength() > 0)
				app = (Element) manifest.getElementsByTagName(tag).item(0);
		this.application = app;
	}

	/** The manifest in a folder, or null when it has none. */
	public static TizenManifest in(File folder) {
		File file = new File(folder, FILE);
		if (!file.isFile())
			return null;
		try {
			return new TizenManifest(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	public String getPkgId() {
		return manifest.getAttribute("package");
	}

	/** The project's description is its manifest. */
	public TizenManifest getDescription() {
		return this;
	}

	/** The platform version the project is made for (api-version). */
	public String getVersion() {
		return manifest.getAttribute("api-version");
	}

	public String getAppId() {
		return application == null ? null : application.getAttribute("appid");
	}

	public String getExec() {
		return application == null ? null : application.getAttribute("exec");
	}

	public boolean isIme() {
		return application != null && application.getTagName().equals("ime-application");
	}
}
