/*
 * Stand-in for a Tizen device: this machine. Its shell runs the commands with sh, its files are
 * this machine's files (paths as given). Two device commands are played here: "launch_app <app id>
 * [__AUL_SDK__ <mode> <options>]" runs the installed application (from /opt/usr/globalapps/<package
 * id>/bin) with the sanitizer options it is given (NAME "value" or NAME=value); when they name no
 * log_path, the sanitizer's output goes to the report file that the profiling launch polls for
 * (in /tmp on a platform before 3.0).
 * "pkgcmd -un <package id>" removes an installed application. Settings: tizen.device.version
 * (default 3.0), tizen.device.emulator (default true), tizen.device.arch (default this machine's).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tizen.sdblib.IDevice;
import org.tizen.sdblib.receiver.MultiLineReceiver;
import org.tizen.sdblib.service.FileEntry;
import org.tizen.sdblib.service.SyncService;

public class Device implements IDevice {
	public static final String APPS = "/opt/usr/globalapps/";

	@Override
	public Process executeShellCommand(String command, boolean root) throws IOException {
		return new ProcessBuilder("sh", "-c", shell(command)).redirectErrorStream(true).start();
	}

	@Override
	public void executeShellCommand(String command, MultiLineReceiver receiver) throws IOException {
		Process process = executeShellCommand(command, true);
		receiver.addOutput(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Override
	public void executeShellCommand(String command) throws IOException {
		executeShellCommand(command, true).getInputStream().readAllBytes();
	}

	@Override
	public SyncService getSyncService() {
		return new SyncService();
	}

	@Override
	public FileEntry getFileEntry(String path) {
		return new FileEntry(path);
	}

	@Override
	public boolean isEmulator() {
		return Boolean.parseBoolean(System.getProperty("tizen.device.emulator", "true"));
	}

	@Override
	public Arch getArch() {
		String arch = System.getProperty("os.arch");
		arch = arch.equals("amd64") ? "x86_64" : arch.matches("i.86|x86") ? "i386" : arch.startsWith("arm") ? "armel" : arch;
		return new Arch(System.getProperty("tizen.device.arch", arch));
	}

	@Override
	public PlatformInfo getPlatformInfo() {
		return new PlatformInfo(System.getProperty("tizen.device.version", "3.0"));
	}

	@Override
	public String toString() {
		return "localhost";
	}

	/** The sh command line that plays a device command. */
	static String shell(String command) {
		List<String> words = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
		while (m.find())
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		if (command.startsWith("pkgcmd -un "))
			return "rm -rf " + quote(APPS + words.get(2));
		if (!command.startsWith("launch_app "))
			return command;
		File app = installed(words.get(1));
		if (app == null)
			return "echo 'launch_app: " + words.get(1) + " is not installed'; exit 1";
		String report = new Device().getPlatformInfo().getPlatformVersion().matches("[0-2]\\..*") ? "/tmp/reportASAN.txt"
				: "/opt/usr/home/owner/share/tmp/sdk_tools/reportASAN.txt";
		StringBuilder line = new StringBuilder("mkdir -p " + quote(new File(report).getParent()) + " && cd " + quote(app.getPath()) + " && env");
		boolean logged = false;
		for (int i = words.indexOf("__AUL_SDK__") < 0 ? words.size() : words.indexOf("__AUL_SDK__") + 2; i < words.size(); i++) {
			String setting = words.get(i).contains("=") ? words.get(i) : words.get(i) + "=" + words.get(++i);
			logged |= setting.contains("log_path=");
			line.append(' ').append(quote(setting));
		}
		line.append(" ./bin/").append(quote(TizenManifest.in(app).getExec()));
		if (!logged)
			line.append(" 2>").append(quote(report + ".part")).append("; mv ").append(quote(report + ".part")).append(' ').append(quote(report));
		return line.toString();
	}

	/** The folder of the installed application with that id, or null. */
	private static File installed(String appId) {
		File[] packages = new File(APPS).listFiles(File::isDirectory);
		if (packages != null)
			for (File dir : packages) {
				TizenManifest manifest = TizenManifest.in(dir);
				if (manifest != null && appId.equals(manifest.getAppId()))
					return dir;
			}
		return null;
	}

	private static String quote(String word) {
		return "'" + word.replace("'", "'\\''") + "'";
	}
}
