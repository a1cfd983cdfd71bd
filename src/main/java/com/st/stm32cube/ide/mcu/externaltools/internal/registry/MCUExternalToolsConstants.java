package com.st.stm32cube.ide.mcu.externaltools.internal.registry;

/**
 * Useful constants
 *
 */
public abstract class MCUExternalToolsConstants {

    /*
     * Extension Point
     */
    static final String EXTENSION_POINT_PROVIDER = "com.st.stm32cube.ide.mcu.externaltools.tools"; //$NON-NLS-1$
    /**
     * Element names under the extension point. The registry treats any element whose name starts
     * with EXTENSION_TOOL_PREFIX as a tool, so new tool kinds must keep that prefix.
     */
    public static final String EXTENSION_TOOL_COMPILER = "Tool_Compiler"; //$NON-NLS-1$
    public static final String EXTENSION_TOOL_OPENSDK = "Tool_OpenSDK"; //$NON-NLS-1$
    public static final String EXTENSION_TOOL_GDBSERVER = "Tool_GdbServer"; //$NON-NLS-1$
    public static final String EXTENSION_TOOL_CUBEPROGRAMMER = "Tool_CubeProgrammer"; //$NON-NLS-1$
    public static final String EXTENSION_TOOL_FLASHER = "Tool_Flasher"; //$NON-NLS-1$
    public static final String EXTENSION_TOOL_MAKE = "Tool_Make"; //$NON-NLS-1$
    public static final String EXTENSION_TOOL_STLINKSERVER = "Tool_STLinkServer"; //$NON-NLS-1$

    /**
     * Matched with startsWith, so it must stay a prefix of every Tool_* constant above.
     */
    static final String EXTENSION_TOOL_PREFIX = "Tool_"; //$NON-NLS-1$
    static final String EXTENSION_LOCAL_ENV = "Local_Env"; //$NON-NLS-1$
    static final String EXTENSION_LOCAL_INSTALLER = "Local_Installer"; //$NON-NLS-1$

    /*
     * Resources directory in which the external tool resource are searched for
     */
    static final String TOOLS_DIR = "tools"; //$NON-NLS-1$
    /**
     * Subfolder names under the bundle's "tools" directory where archived tools are extracted.
     * They are chosen per tool kind in MCUExternalToolsTool.getInnerFolderTool.
     */
    static final String TOOL_OPENSDK_DIR = "opensdk"; //$NON-NLS-1$
    static final String TOOL_GDBSERVER_DIR = "gdbserver"; //$NON-NLS-1$
    static final String TOOL_FLASHER_DIR = "flasher"; //$NON-NLS-1$
    static final String TOOL_COMPILER_DIR = "compiler"; //$NON-NLS-1$
    static final String TOOL_MAKE_DIR = "make"; //$NON-NLS-1$

    /**
     * Escaped for regex use: as a pattern it matches the literal text "$INTERNAL_DIR". Used as
     * plain text, the backslash would be kept.
     */
    public static final String VAR_INTERNAL_DIR = "\\$INTERNAL_DIR"; //$NON-NLS-1$

    /*
     * External Tools Installer specific constants
     */
    public static final String ARCHIVE_TYPE_TAR_BZ2 = ".tar.bz2"; //$NON-NLS-1$
    /**
     * Archive suffixes and the job family joined by MCUExternalToolsTool before it checks or
     * starts an extraction.
     */
    public static final String ARCHIVE_TYPE_ZIP = ".zip"; //$NON-NLS-1$
    public static final String SCRIPT_TYPE = ".sh"; //$NON-NLS-1$
    public static final String JOB_FAMILY = "ExternalToolsInstallation"; //$NON-NLS-1$
    public static final String LOGGER_ID = "ExternalTools Console"; //$NON-NLS-1$

}
