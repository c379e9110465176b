/*
 * Builds a C/C++ project with address or leak sanitizer flags, launches it on the connected device
 * and turns the sanitizer output into a report shown in the IDE. buildForLaunch sets the project,
 * the expanded compiler path and the project version, and launch then reads them, so launch relies
 * on the build step having run first. launch checks preconditions, installs the llvm symbolizer
 * when needed, deletes old reports on the device, deploys with RDS switched off and hands over to
 * launchApplicationWithAsan. runApplication then polls the device until a report exists,
 * uninstalls the package, pulls reportASAN.txt into the project folder and passes its text to
 * ViewInitializer.
 */
package org.eclipse.linuxtools.asan;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.linuxtools.asan.ui.ViewInitializer;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchPlugin;
import org.eclipse.linuxtools.profiling.launch.ProfileLaunchShortcut;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.tizen.common.CommonPlugin;
import org.tizen.common.connection.ConnectionPlugin;
import org.tizen.common.core.application.InstallPathConfig;
import org.tizen.common.ui.view.console.ConsoleManager;
import org.tizen.common.util.RootJob;
import org.tizen.nativecommon.ProjectUtil;
import org.tizen.nativecommon.build.CommonConfigurationManager;
import org.tizen.nativecommon.launch.LaunchUtils;
import org.tizen.nativecommon.launch.TizenLaunchCommand;
import org.tizen.nativecommon.launch.TizenLaunchDelegate;
import org.tizen.nativecommon.launch.TizenLaunchMessages;
import org.tizen.sdblib.IDevice;
import org.tizen.sdblib.exception.SdbCommandRejectedException;
import org.tizen.sdblib.exception.TimeoutException;

/**
 * Launch delegate for sanitizer profiling; the compiler path decides between the gcc and llvm
 * variants at build, launch and report time, and the configuration type identifier decides between
 * address and leak checking.
 */
public class LaunchDelegate extends TizenLaunchDelegate {

    /**
     * Command prefix that starts an installed application; the application id is appended directly
     * after the trailing space.
     */
    protected static final String LAUNCHPAD_LAUNCHER = "launch_app ";

    /**
     * Inserted between the application id and the sanitizer environment setting; the leading and
     * trailing spaces keep it apart from both.
     */
    protected static final String LAUNCHPAD_SYNCMODE = " __AUL_SDK__ ASAN ";

    /**
     * Appended to the SDK install path; the files in this directory are searched for the
     * symbolizer archive of the target architecture.
     */
    private final static String ASAN_SYMBOLIZER_INSTALLER_PATH = "/tools/user-demand";
    /**
     * Symbolizer destination when the device's major platform version is 3 or more; PATH_2_4_0 is
     * used otherwise.
     */
    private static final String PATH_3_0_0 = "/opt/usr/home/owner/share/tmp/sdk_tools/";
    private static final String PATH_2_4_0 = "/home/developer/sdk_tools/";
    /**
     * Location of the report pulled into the project on devices whose version is not below 3.0.
     */
    private static final String REPORT_PATH_3_0_0 = "/opt/usr/home/owner/share/tmp/sdk_tools/reportASAN.txt";
    private static final String REMOVE_TOOL_COMMAND = "rm -f %s";
    /**
     * Both placeholders receive the archive name, so the chain extracts the archive in the current
     * directory and then deletes it; each step runs only if the one before succeeded.
     */
    private static final String TAR_INSTALL_COMMAND = " && tar -xf %s && rm -f %s";
    private static final String RemoveOldReport24 = "su -c \"rm -f /tmp/reportASAN.txt\"";
    private static final String RemoveOldReport30 = "rm -f /opt/usr/home/owner/share/tmp/sdk_tools/reportASAN.txt";
    /**
     * Sanitizer log prefix; the gcc runtime writes files named asan.log followed by a dot and a
     * suffix, which is why the query and collate commands match asan.log.*.
     */
    private static final String ASAN_LOG = "/opt/usr/home/owner/share/tmp/sdk_tools/asan.log";
    private static final String QUERY_ASAN_REPORT = "ls -l /opt/usr/home/owner/share/tmp/sdk_tools/asan.log.*";
    /**
     * Quoted so the device shell receives it as one argument: keep running after errors, start
     * deactivated, print the command line, use a 1 MB quarantine, skip leak detection and write
     * logs under ASAN_LOG.
     */
    private static final String ASAN_OPTIONS = "\"halt_on_error=false:start_deactivated=true:print_cmdline=true:quarantine_size_mb=1:detect_leaks=0:log_path=/opt/usr/home/owner/share/tmp/sdk_tools/asan.log\"";
    /**
     * Leak-only variant: enables leak detection and writes to the same log prefix as ASAN_OPTIONS.
     */
    private static final String LSAN_OPTIONS = "\"detect_leaks=1:log_path=/opt/usr/home/owner/share/tmp/sdk_tools/asan.log\"";
    /**
     * Joins every asan.log.* file into reportASAN.txt, the single file that CopyAsanReport pulls;
     * used only for gcc builds.
     */
    private static final String REPORT_COLLATE = "cat /opt/usr/home/owner/share/tmp/sdk_tools/asan.log.* > /opt/usr/home/owner/share/tmp/sdk_tools/reportASAN.txt";

    /**
     * Key of the global boolean preference for RDS in the common plugin store; launch clears it
     * during deployment and restores it afterwards.
     */
    public static final String RDS_OPTION_ID = "org.tizen.common.option.rds";

    public static final String RDS_PREFERENCE_PAGE_ID = "org.tizen.common.preferences.rds";

    public static final String RDS_PROPERTIES_PAGE_ID = "org.tizen.common.properties.rds";

    /**
     * Key of the per-project persistent property that overrides the RDS preference; it is built
     * from the properties page id and the preference page id.
     */
    public static final QualifiedName RDS_PROPERTIES_SPECIFIC_OPTION_NAME = new QualifiedName(
            RDS_PROPERTIES_PAGE_ID, RDS_PREFERENCE_PAGE_ID);

    /**
     * Assigned in buildForLaunch and again in launch; expandEnvVariables and the report steps read
     * it.
     */
    protected IProject project;

    /**
     * SBI_COMPILER_PATH holds the expanded compiler path, whose "gcc" or "llvm" substring selects
     * flags, symbolizer handling, launch command and report collection; tizenProjectVersion is
     * passed on to ViewInitializer.
     */
    private String SBI_COMPILER_PATH, tizenProjectVersion;

    /** The platform version of the device read at launch, for the report polling. */
    private String deviceVersion;

    /**
     * Evaluated once per instance; expandEnvVariables uses it to turn backslashes into forward
     * slashes on Windows.
     */
    boolean isOSWindows = System.getProperty("os.name").startsWith("Windows");

    /**
     * Reads the device's platform version; any of the three failures is printed and yields null,
     * and every caller here stops its work on null.
     */
    String FindVersion(IDevice device) {
        String sdbVersion = null;
        try {
            sdbVersion =device.getPlatformInfo().getPlatformVersion();
        }catch (TimeoutException e) {
            e.printStackTrace();
        } catch (SdbCommandRejectedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sdbVersion;
    }

    /**
     * Returns true only when availableVersion is below requiredVersion. For example, ("2.4.0",
     * "3.0") gives true, while ("3.0.0", "3.0") and ("4.0", "3.0") give false. Third parts are
     * compared only when both strings have three parts. Both strings need at least two numeric
     * dot-separated parts, or parsing throws.
     */
    boolean IsLowerThan (String availableVersion, String requiredVersion) {
        String[] availableVer = availableVersion.split("\\.");
        String[] requiredVer = requiredVersion.split("\\.");

        // A lower available major returns true at once; a higher one falls through every test, so
        // ("4.0", "3.0") ends at false.
        if (Integer.parseInt(requiredVer[0]) > Integer.parseInt(availableVer[0]))
            return true;
        if (Integer.parseInt(requiredVer[0]) == Integer.parseInt(availableVer[0])) {
            if (Integer.parseInt(requiredVer[1]) > Integer.parseInt(availableVer[1])) {
                return true;
            }
        }
        // A two-part string skips the third-part test, so ("3.0", "3.0.1") returns false: 3 equals
        // 3, 0 equals 0, and the lengths 2 and 3 stop the comparison.
        if (availableVer.length == 3 && requiredVer.length == 3) {
            if (Integer.parseInt(requiredVer[0]) == Integer.parseInt(availableVer[0])) {
                if (Integer.parseInt(requiredVer[1]) == Integer.parseInt(availableVer[1])) {
                    if (Integer.parseInt(requiredVer[2]) > Integer.parseInt(availableVer[2])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
            throws CoreException {
        // The project must be set before expandEnvVariables, which reads this.project to find the
        // build configuration.
        project = ProjectUtil.getProject(configuration);
        tizenProjectVersion = org.tizen.common.util.ProjectUtil.getTizenProject(project).getDescription().getVersion();
        String ASAN_CFLAGS ;
        // If the variable is not defined in the build environment, the result keeps the literal
        // $(SBI_COMPILER_PATH), which contains neither "gcc" nor "llvm", so the non-gcc flags are
        // chosen here.
        SBI_COMPILER_PATH = expandEnvVariables("${SBI_COMPILER_PATH}");
        if (SBI_COMPILER_PATH.contains("gcc")) {
            // The leak-only configuration type gets leak sanitizer flags; every other type gets
            // address sanitizer flags.
            if (configuration.getType().getIdentifier().equals("%lsanProfileConfigTypeID")) {
                ASAN_CFLAGS = "-static-liblsan -fsanitize=leak";
            } else {
                ASAN_CFLAGS = "-static-libasan -fsanitize=address -fno-omit-frame-pointer";
            }
        } else {
            if (configuration.getType().getIdentifier().equals("%lsanProfileConfigTypeID")) {
                ASAN_CFLAGS = "-fsanitize=leak";
            } else {
                ASAN_CFLAGS = "-fsanitize=address";
            }
        }
        // The sanitizer flags apply only to this build. They are cleared afterwards, even when the
        // build fails, so later non-sanitizer builds do not inherit them. gcc also links the
        // sanitizer runtime statically, while the other compiler gets only the -fsanitize switch.
        CommonConfigurationManager.setMiscToolOptions(ASAN_CFLAGS);
        boolean result;
        try {
            result = super.buildForLaunch(configuration, mode, monitor);
        } finally {
            CommonConfigurationManager.setMiscToolOptions("");
        }

        return result;
    }

    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {

        // checkTarget returns this value when no target is available.
        int NO_DEVICE_CONNECTED = 0;

        if (monitor == null)
            monitor = new NullProgressMonitor();
        // Returns before the try block whose finally calls stopProfiling, so the session already
        // running keeps its profiling state.
        if (ProfileLaunchPlugin.isProfiling()){
            monitor.done();
            ProfileLaunchShortcut.showErrorDialog("Cannot run Address Sanitizer",
            "Another profiling is running. Please rerun after terminating the application.", null);
            return;
        }
        if(ProfileLaunchPlugin.checkTarget() == NO_DEVICE_CONNECTED){
            monitor.done();
            ProfileLaunchShortcut.showErrorDialog("Cannot run Address Sanitizer", "No device is connected", null);
            return;
        }
        // Uses the project set by buildForLaunch; a default build configuration named Release is
        // refused, and any other name passes.
        if ("Release".equals(ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getName())) {
            monitor.done();
            ProfileLaunchShortcut.showErrorDialog("Cannot run Address Sanitizer", "Set Active Build Configuration to Debug", null);
            return;
        }
        // With llvm the symbolizer must be installed before launch. newCoreException is reached
        // when the directory is missing or cannot be listed, and the catch below reports any
        // exception as a missing symbolizer and returns without launching.
        if (SBI_COMPILER_PATH.contains("llvm")) {
            String[] installerFiles = null;
            String location = InstallPathConfig.getSDKPath() + ASAN_SYMBOLIZER_INSTALLER_PATH;
            try {
                File libPath = new File(location);
                if (!libPath.isDirectory()) {
                    newCoreException(null, null);
                } else {
                    installerFiles = libPath.list();
                    if (installerFiles == null) {
                        newCoreException(null, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
               ProfileLaunchShortcut.showErrorDialog("Address Sanitizer Warning:", "Symbolizer for Address Sanitizer does not exist", null);
               return;
            }
            // A failed install ends the launch here: the launch is terminated if still running,
            // removed from the launch manager, and the monitor is closed.
            if (!installSymbolizer(location, installerFiles)) {
                if (!launch.isTerminated()) {
                    launch.terminate();
                }
                DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
                monitor.done();
                return;
            }
        }
        IDevice device = ConnectionPlugin.getDefault().getCurrentDevice();
        try {
           String removeOldReportCommand = null;
           // Stored in a field because reportGenerated needs it to pick the report path while
           // polling; a null version returns before profiling starts.
           deviceVersion = FindVersion(device);
           if (deviceVersion == null)
               return;
           // Old results are deleted so the polling below does not take a previous run's file as
           // this run's report. From 3.0 on, the sdk_tools report is removed, and for gcc the
           // asan.log.* files too; below 3.0, the /tmp report and the copy in /home/developer are
           // removed through su.
           if (!IsLowerThan(deviceVersion, "3.0")) {
               removeOldReportCommand = RemoveOldReport30;
               // Remove old ASAN Report
               device.executeShellCommand(removeOldReportCommand,false);
               if (SBI_COMPILER_PATH.contains("gcc")) {
                   removeOldReportCommand = "rm -f " + ASAN_LOG + ".*";
                   device.executeShellCommand(removeOldReportCommand,false);
               }
           } else {
               removeOldReportCommand = RemoveOldReport24;
               device.executeShellCommand(removeOldReportCommand,false);
               String DestFolder = "/home/developer/";
               removeOldReportCommand = "su -c \"rm -f " + DestFolder + "reportASAN.txt" + "\"";
               device.executeShellCommand(removeOldReportCommand,false);
          }
       }catch (IOException e) {
           e.printStackTrace();
       }

       try {
            // Paired with stopProfiling in the finally below; launchApplicationWithAsan also calls
            // stopProfiling in its own finally.
            ProfileLaunchPlugin.startProfiling();
            project = ProjectUtil.getProject(configuration);
            if (ProjectUtil.getTizenProjectType(project) != null) {
                if (ProjectUtil.getTizenProjectType(project).isNativeProject()) {

                    // IME projects are refused before any progress or device work.
                    if (ProjectUtil.getTizenProjectType(project).isImeProject()) {
                        newCoreException("Profiling of IME application is not supported.", null);
                    }

                    monitor.beginTask(TizenLaunchMessages.LAUNCH_APPLICATION,30);
                    activateProgressView();

                    LaunchUtils.verifyExecutableProject(ProjectUtil.getProject(configuration));
                    verifyCProjectConfigurationSettings(configuration);

                    // currentDevice, launchConsole and tizenCommand are inherited fields;
                    // setConsole has to run before launchConsole is shown or passed to
                    // TizenLaunchCommand.
                    currentDevice = ConnectionPlugin.getDefault().getTargetToolBarManager()
                            .getDefaultLaunchTarget(project, new SubProgressMonitor(monitor, 15));

                    // Stores the chosen target in a working copy of the configuration.
                    LaunchUtils.setDeviceToLaunchConfiguration(configuration.getWorkingCopy(), currentDevice);

                    verifyBuildConfiguration(configuration, mode, new SubProgressMonitor(monitor, 11));
                    setConsole(configuration);
                    tizenCommand = new TizenLaunchCommand(currentDevice, launchConsole);
                    launchConsole.show();
                    IPreferenceStore preferenceStore;
                    preferenceStore = CommonPlugin.getDefault().getPreferenceStore();
                    boolean flag = preferenceStore.getBoolean(RDS_OPTION_ID);
                    String rdsOption = project.getPersistentProperty(RDS_PROPERTIES_SPECIFIC_OPTION_NAME);

                    // RDS is switched off, in both the global preference and the project property,
                    // while the application is deployed. The saved values are restored right after
                    // deployApplication(), also when it fails or the mode is not profile mode.
                    preferenceStore.setValue(RDS_OPTION_ID, false);
                    project.setPersistentProperty(RDS_PROPERTIES_SPECIFIC_OPTION_NAME, "false");

                    try {
                        // Only profile mode deploys; any other mode throws, and the finally still
                        // restores the saved RDS values.
                        if (mode.equals(ILaunchManager.PROFILE_MODE)) {
                            deployApplication(configuration, new SubProgressMonitor(monitor, 9));
                            monitor.worked(1);
                        } else {
                            newCoreException("The profiling failed because the application was terminated abnormally", null);
                        }
                    } finally {
                        project.setPersistentProperty(RDS_PROPERTIES_SPECIFIC_OPTION_NAME, rdsOption);
                        preferenceStore.setValue(RDS_OPTION_ID, flag);
                    }
                    // Reached only after deployApplication returned normally.
                    launchApplicationWithAsan(launch, configuration, monitor);

                } else if (ProjectUtil.getTizenProjectType(project).isWebProject()) {
                    // web projects are not profiled here
                }
            }
        } finally {
            // Runs on every exit from the try, including exceptions: the launch is terminated and
            // removed, and profiling is stopped.
            launch.terminate();
            DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
            monitor.done();
            ProfileLaunchPlugin.stopProfiling();
        }
    }

    /**
     * Picks the first listed file whose name contains "symbolizer" and an architecture tag: x86_64
     * or i386 on an emulator, depending on the current device's arch string, and armel on a real
     * device. If no file matches, symbolizerFileName stays null and is joined into the path as the
     * text null.
     */
    private boolean installSymbolizer(final String location, String[] installerFiles) {
        String symbolizerFileName = null;
        boolean isInstallSuccess = false;
        if (CommandManager.isEmulator()){
            if (ConnectionPlugin.getDefault().getCurrentDevice().getArch().getArch().equals("x86_64")){
                for(String file : installerFiles) {
                    if (file.contains("x86_64") && file.contains("symbolizer")) {
                        symbolizerFileName = file;
                        break;
                    }
                }
            } else{
                for(String file : installerFiles) {
                    if (file.contains("i386") && file.contains("symbolizer")) {
                        symbolizerFileName = file;
                        break;
                    }
                }
            }
        } else {
            for(String file : installerFiles) {
                if (file.contains("armel") && file.contains("symbolizer")) {
                    symbolizerFileName = file;
                    break;
                }
            }
        }
        String symtoolPath = location + File.separator + symbolizerFileName;
        // These defaults hold when the version query fails. Only the major part is compared: "3.0"
        // gives 3 >= 3 and PATH_3_0_0, while "2.4.0" gives 2 and keeps PATH_2_4_0.
        String sdb_version = "2.4.0";
        String installDest = PATH_2_4_0;
        try {
            sdb_version = ConnectionPlugin.getDefault().getCurrentDevice().getPlatformInfo().getPlatformVersion();
        }catch (TimeoutException e) {
            e.printStackTrace();
        } catch (SdbCommandRejectedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] ver = sdb_version.split("\\.");
        if (Integer.parseInt(ver[0]) >= 3) {
            installDest = PATH_3_0_0;
        }
        // A failed push shows a warning and returns false, so launch terminates the launch.
        if (!CommandManager.push(symtoolPath, installDest)) {

            ProfileLaunchShortcut.showErrorDialog("Address Sanitizer Warning:", "Failed to install Symbolizer for Address Sanitizer", null);
            return isInstallSuccess;
        }

        String command =  "cd " + installDest;
        // For archive A and destination PATH_3_0_0 this yields "cd
        // /opt/usr/home/owner/share/tmp/sdk_tools/ && tar -xf A && rm -f A; echo cmd_ret:$?;", and
        // the echo prints the chain's exit status into the output that isRunSuccessfuly receives.
        final String unzipCmd = String.format(command + TAR_INSTALL_COMMAND, symbolizerFileName,
                symbolizerFileName + "; echo cmd_ret:$?;");

        // isSuccess starts false and becomes true only when the command result is judged
        // successful; an exception leaves it false.
        class InstallJob implements RootJob{

            private boolean isSuccess;

            @Override
            public void run() {
                try {
                    if (CommandManager.isRunSuccessfuly(CommandManager.runCommandReturningResult(unzipCmd))) {
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                }
            }

            public boolean isSuccess() {
                return isSuccess;
            }

        };
        InstallJob install = new InstallJob();
        // run is called directly, so the install finishes on the calling thread before the result
        // is read.
        install.run();
        isInstallSuccess = install.isSuccess();
        if (isInstallSuccess) {
            return isInstallSuccess;
        } else {
            ProfileLaunchShortcut.showErrorDialog("Address Sanitizer Warning:", "Failed to install Symbolizer for Address Sanitizer", null);
            return isInstallSuccess;
        }
    }

    /**
     * Checks for cancellation between progress steps, builds the launch command and hands it to
     * runApplication. AsanCanceledException ends quietly, user cancellation shows a warning, and
     * other failures are rethrown through newCoreException; the finally always closes the monitor
     * and stops profiling.
     */
    protected void launchApplicationWithAsan(ILaunch launch, ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException {
        try {

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }

            monitor.worked(3);

            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            monitor.worked(1);

            String launchCommand = "";
            String applicationId = ProjectUtil.getAppId(project);
            String executableName = ProjectUtil.getExecutableName(configuration);

            // Without an application id no launch command can be built.
            if (applicationId == null) {
                newCoreException("The profiling failed because the application was terminated abnormally", null);
            }
            // llvm ASan launches with no options, and llvm LSan appends
            // LSAN_OPTIONS=detect_leaks=1. gcc passes the variable name and its quoted option
            // string as separate words, for example "launch_app <appId> __AUL_SDK__ ASAN
            // ASAN_OPTIONS" followed by ASAN_OPTIONS.
            if (SBI_COMPILER_PATH.contains("llvm")) {
                if (configuration.getType().getIdentifier().equals("%lsanProfileConfigTypeID")) {
                    launchCommand = LAUNCHPAD_LAUNCHER + applicationId + LAUNCHPAD_SYNCMODE + "LSAN_OPTIONS=detect_leaks=1";
                } else {
                    launchCommand = LAUNCHPAD_LAUNCHER + applicationId;
                }
            } else {
                if (configuration.getType().getIdentifier().equals("%lsanProfileConfigTypeID")) {
                    launchCommand = LAUNCHPAD_LAUNCHER + applicationId + LAUNCHPAD_SYNCMODE + "LSAN_OPTIONS " + LSAN_OPTIONS;
                } else {
                    launchCommand = LAUNCHPAD_LAUNCHER + applicationId + LAUNCHPAD_SYNCMODE
                            + "ASAN_OPTIONS " + ASAN_OPTIONS;
                }
            }
            configuration.getAttribute("org.eclipse.cdt.launch.use_terminal", true);
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            // The package id, used by runApplication to uninstall the application after the report
            // is found.
            String tpkdir = ProjectUtil.getXmlStore(project).getPkgId();
            runApplication(configuration, launch, launchCommand, executableName, monitor, launchConsole, tpkdir);
            monitor.worked(2);
        } catch (AsanCanceledException e) {
            e.printStackTrace();
            return;
        } catch (OperationCanceledException e) {

            // syncExec runs the dialog on the display thread, which SWT requires for creating
            // widgets, and waits until the user closes it.
            Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                    MessageBox messageBox = new MessageBox(window.getShell(), SWT.OK | SWT.ICON_WARNING);
                    messageBox.setMessage("Operation canceled by user.");
                    messageBox.open();
                }
            });
        } catch (CoreException e) {
            // Only the cause of the CoreException is carried into the new exception.
            newCoreException("The profiling failed because the application was terminated abnormally", e.getCause());
        } catch (Exception e) {
            newCoreException("The profiling failed because the application was terminated abnormally", e);
        } finally {
            monitor.done();
            ProfileLaunchPlugin.stopProfiling();
        }
    }

    private void runApplication(ILaunchConfiguration configuration, ILaunch launch,
            String launchCommand, String executableName, IProgressMonitor monitor,
            ConsoleManager launchConsole, String tpkdir) throws AsanCanceledException, CoreException,
            IOException {

        // Starts the application; without a process handle the profiling is reported as failed.
        Process lastCommand = CommandManager.runApplication(launchCommand);

        if (lastCommand == null) {
            newCoreException("The profiling failed because the application was terminated abnormally", null);
        }

        // Each pass checks cancellation first and then polls the device; the loop ends on
        // cancellation or on the first pass that finds a report. Only the gcc path of
        // reportGenerated waits between polls.
        while (true) {
            if (monitor.isCanceled())
                break;
            if (!reportGenerated())
                continue;
            else {
                if (!monitor.isCanceled()) {
                    break;
                }
            }
        }
        // The package is uninstalled in both cases, after cancellation or once a report exists.
        CommandManager.runCommandReturningResult("pkgcmd -un " + tpkdir);
        // gcc writes several log files, so they are joined into reportASAN.txt on the device
        // before the pull, with a one-second wait after the join.
        if (SBI_COMPILER_PATH.contains("gcc")) {
            try {
                CommandManager.runCommand(REPORT_COLLATE);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The report is pulled into the project root and read from there through ProxyStream; the
        // gcc flag tells ViewInitializer which report format to expect.
        String projectPath = project.getLocation().toOSString();
        String dest = projectPath + File.separator;
        CopyAsanReport(ConnectionPlugin.getDefault().getCurrentDevice(), dest);
        ProxyStream reportStream = new ProxyStream(launchConsole, projectPath + File.separator + "reportASAN.txt");
        String report = reportStream.getReport();
        new ViewInitializer(project, SBI_COMPILER_PATH.contains("gcc"), tizenProjectVersion).init(report);
    }

    /**
     * Polls for the report that matches the compiler and device version: asan.log.* for gcc,
     * /tmp/reportASAN.txt for llvm below 3.0, and the sdk_tools report otherwise. It relies on
     * deviceVersion having been set by launch.
     */
    private boolean reportGenerated() {
        String reportCommand = "";
        if (SBI_COMPILER_PATH.contains("gcc")) {
            reportCommand = QUERY_ASAN_REPORT;
        } else if (IsLowerThan(deviceVersion, "3.0")) {
            // Before 3.0 the report is written in /tmp.
            reportCommand = "ls -l /tmp/reportASAN.txt";
        } else {
            reportCommand = "ls -l /opt/usr/home/owner/share/tmp/sdk_tools/reportASAN.txt";
        }
        String results[];
        results = CommandManager.runCommandReturningResult(reportCommand);

        // No output, or a first line saying the file is missing, counts as not yet generated.
        if (results == null || results.length == 0) {
            return false;
        }
        else  if (results[0].contains("No such file or directory")){
            return false;
        } else if (SBI_COMPILER_PATH.contains("gcc")) {
            // For gcc a found log still waits one second before true is returned.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * Example: "${SBI_COMPILER_PATH}" becomes "$(SBI_COMPILER_PATH)" and then the variable's value
     * from the default configuration's build environment. Every brace is rewritten, not only those
     * after a dollar sign, and any reference without a matching variable stays in the text.
     */
    public String expandEnvVariables(String expr) {
        // rewrite ${VAR} references as $(VAR) before substituting build environment values
        expr = expr.replaceAll("\\{", "\\(");
        expr = expr.replaceAll("\\}", "\\)");
        // Reads this.project, so project must be set before the first call.
        IConfiguration conf = ManagedBuildManager.getBuildInfo(this.project).getDefaultConfiguration();

        if (expr.indexOf("$(") >= 0) {
            ICConfigurationDescription confr = ManagedBuildManager.getDescriptionForConfiguration(conf);
            IEnvironmentVariable[] variables = CCorePlugin.getDefault().getBuildEnvironmentManager()
                    .getVariables(confr, true);
            for (IEnvironmentVariable v : variables) {
                expr = expr.replace(String.format("$(%s)", v.getName()), v.getValue());
            }
        }
        if (isOSWindows) {
            expr = expr.replace("\\", "/");
        }
        return expr;
    }

    private void CopyAsanReport(IDevice device, String dest) throws IOException {
        // A report of an earlier run is removed first. Without a device, a readable version or a
        // successful pull, nothing is copied, and the report read that follows finds no file.
        new File(dest, "reportASAN.txt").delete();
        if (device == null) {
            return;
        }
        String devVersion;
        devVersion = FindVersion(device);
        if (devVersion == null)
            return;

        // From 3.0 on the report is pulled straight from sdk_tools. Below 3.0 it is first copied
        // from /tmp to /home/developer through su, and then pulled from there. Root mode is
        // switched on in both cases.
        if (!IsLowerThan(devVersion, "3.0")) {
            CommandManager.runCommand("root on");
            try {
                CommandManager.pull(REPORT_PATH_3_0_0, dest);
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            CommandManager.runCommand("root on");
            String SourceRept = "/tmp/reportASAN.txt";
            String DestDir = "/home/developer";
            String command1 = "su -c \"cp " + SourceRept + " " + DestDir  + "\"";
            try {
                device.executeShellCommand(command1,false);
                Thread.sleep(500);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CommandManager.pull(DestDir + "/reportASAN.txt", dest);
        }
    }

    /**
     * Checked exception declared by runApplication; launchApplicationWithAsan catches it, prints
     * it and returns without showing an error.
     */
    static class AsanCanceledException extends Exception {
        private static final long serialVersionUID = 1L;

        public AsanCanceledException() {
        }
    }
}
