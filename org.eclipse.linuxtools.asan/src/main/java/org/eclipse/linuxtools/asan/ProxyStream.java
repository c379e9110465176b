package org.eclipse.linuxtools.asan;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.tizen.common.ui.view.console.ConsoleManager;

/**
 * Hands the sanitizer report that was pulled into the project on to the launch console.
 */
public class ProxyStream {

    private final ConsoleManager console;
    private final String reportPath;

    public ProxyStream(ConsoleManager console, String reportPath) {
        this.console = console;
        this.reportPath = reportPath;
    }

    /**
     * Writes the report file to the console line by line and returns its text; a missing or
     * unreadable report gives an empty text and a console line that says so.
     */
    public String getReport() {
        String report;
        try {
            report = new String(Files.readAllBytes(Paths.get(reportPath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            console.println("No Address Sanitizer report: " + reportPath);
            return "";
        }
        for (String line : report.split("\r?\n"))
            console.println(line);
        return report;
    }
}
