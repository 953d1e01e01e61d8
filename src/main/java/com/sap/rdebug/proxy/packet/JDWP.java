package com.sap.rdebug.proxy.packet;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the commands, error codes and event kinds of the JDWP specification.
 */
public final class JDWP {

    private static final Map<Integer, String> COMMANDS = new HashMap<Integer, String>();
    private static final Map<Integer, String> ERRORS = new HashMap<Integer, String>();
    private static final Map<Integer, String> EVENT_KINDS = new HashMap<Integer, String>();

    static {
        // command names by command set; a null entry is a command number the set does not use
        addCommands(1, "VirtualMachine", "Version", "ClassesBySignature", "AllClasses", "AllThreads",
                "TopLevelThreadGroups", "Dispose", "IDSizes", "Suspend", "Resume", "Exit", "CreateString",
                "Capabilities", "ClassPaths", "DisposeObjects", "HoldEvents", "ReleaseEvents", "CapabilitiesNew",
                "RedefineClasses", "SetDefaultStratum", "AllClassesWithGeneric", "InstanceCounts", "AllModules");
        addCommands(2, "ReferenceType", "Signature", "ClassLoader", "Modifiers", "Fields", "Methods", "GetValues",
                "SourceFile", "NestedTypes", "Status", "Interfaces", "ClassObject", "SourceDebugExtension",
                "SignatureWithGeneric", "FieldsWithGeneric", "MethodsWithGeneric", "Instances", "ClassFileVersion",
                "ConstantPool", "Module");
        addCommands(3, "ClassType", "Superclass", "SetValues", "InvokeMethod", "NewInstance");
        addCommands(4, "ArrayType", "NewInstance");
        addCommands(5, "InterfaceType", "InvokeMethod");
        addCommands(6, "Method", "LineTable", "VariableTable", "Bytecodes", "IsObsolete", "VariableTableWithGeneric");
        addCommands(9, "ObjectReference", "ReferenceType", "GetValues", "SetValues", null, "MonitorInfo",
                "InvokeMethod", "DisableCollection", "EnableCollection", "IsCollected", "ReferringObjects");
        addCommands(10, "StringReference", "Value");
        addCommands(11, "ThreadReference", "Name", "Suspend", "Resume", "Status", "ThreadGroup", "Frames",
                "FrameCount", "OwnedMonitors", "CurrentContendedMonitor", "Stop", "Interrupt", "SuspendCount",
                "OwnedMonitorsStackDepthInfo", "ForceEarlyReturn", "IsVirtual");
        addCommands(12, "ThreadGroupReference", "Name", "Parent", "Children");
        addCommands(13, "ArrayReference", "Length", "GetValues", "SetValues");
        addCommands(14, "ClassLoaderReference", "VisibleClasses");
        addCommands(15, "EventRequest", "Set", "Clear", "ClearAllBreakpoints");
        addCommands(16, "StackFrame", "GetValues", "SetValues", "ThisObject", "PopFrames");
        addCommands(17, "ClassObjectReference", "ReflectedType");
        addCommands(18, "ModuleReference", "Name", "ClassLoader");
        COMMANDS.put(getCommandPair((byte) 64, (byte) 100), "Event.Composite");

        addNames(ERRORS, 0, "NONE");
        addNames(ERRORS, 10, "INVALID_THREAD", "INVALID_THREAD_GROUP", "INVALID_PRIORITY", "THREAD_NOT_SUSPENDED",
                "THREAD_SUSPENDED", "THREAD_NOT_ALIVE");
        addNames(ERRORS, 20, "INVALID_OBJECT", "INVALID_CLASS", "CLASS_NOT_PREPARED", "INVALID_METHODID",
                "INVALID_LOCATION", "INVALID_FIELDID");
        addNames(ERRORS, 30, "INVALID_FRAMEID", "NO_MORE_FRAMES", "OPAQUE_FRAME", "NOT_CURRENT_FRAME",
                "TYPE_MISMATCH", "INVALID_SLOT");
        addNames(ERRORS, 40, "DUPLICATE", "NOT_FOUND", "INVALID_MODULE");
        addNames(ERRORS, 50, "INVALID_MONITOR", "NOT_MONITOR_OWNER", "INTERRUPT");
        addNames(ERRORS, 60, "INVALID_CLASS_FORMAT", "CIRCULAR_CLASS_DEFINITION", "FAILS_VERIFICATION",
                "ADD_METHOD_NOT_IMPLEMENTED", "SCHEMA_CHANGE_NOT_IMPLEMENTED", "INVALID_TYPESTATE",
                "HIERARCHY_CHANGE_NOT_IMPLEMENTED", "DELETE_METHOD_NOT_IMPLEMENTED", "UNSUPPORTED_VERSION",
                "NAMES_DONT_MATCH", "CLASS_MODIFIERS_CHANGE_NOT_IMPLEMENTED",
                "METHOD_MODIFIERS_CHANGE_NOT_IMPLEMENTED", "CLASS_ATTRIBUTE_CHANGE_NOT_IMPLEMENTED");
        addNames(ERRORS, 99, "NOT_IMPLEMENTED", "NULL_POINTER", "ABSENT_INFORMATION", "INVALID_EVENT_TYPE",
                "ILLEGAL_ARGUMENT");
        addNames(ERRORS, 110, "OUT_OF_MEMORY", "ACCESS_DENIED", "VM_DEAD", "INTERNAL", null, "UNATTACHED_THREAD");
        addNames(ERRORS, 500, "INVALID_TAG", null, "ALREADY_INVOKING", "INVALID_INDEX", "INVALID_LENGTH", null,
                "INVALID_STRING", "INVALID_CLASS_LOADER", "INVALID_ARRAY", "TRANSPORT_LOAD", "TRANSPORT_INIT",
                "NATIVE_METHOD", "INVALID_COUNT");

        addNames(EVENT_KINDS, 1, "SINGLE_STEP", "BREAKPOINT", "FRAME_POP", "EXCEPTION", "USER_DEFINED",
                "THREAD_START", "THREAD_DEATH", "CLASS_PREPARE", "CLASS_UNLOAD", "CLASS_LOAD");
        addNames(EVENT_KINDS, 20, "FIELD_ACCESS", "FIELD_MODIFICATION");
        addNames(EVENT_KINDS, 30, "EXCEPTION_CATCH");
        addNames(EVENT_KINDS, 40, "METHOD_ENTRY", "METHOD_EXIT", "METHOD_EXIT_WITH_RETURN_VALUE",
                "MONITOR_CONTENDED_ENTER", "MONITOR_CONTENDED_ENTERED", "MONITOR_WAIT", "MONITOR_WAITED");
        addNames(EVENT_KINDS, 90, "VM_START");
        addNames(EVENT_KINDS, 99, "VM_DEATH", "VM_DISCONNECTED");
    }

    private static void addCommands(int commandSet, String setName, String... commands) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null) {
                COMMANDS.put(getCommandPair((byte) commandSet, (byte) (i + 1)), setName + "." + commands[i]);
            }
        }
    }

    private static void addNames(Map<Integer, String> names, int first, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                names.put(first + i, values[i]);
            }
        }
    }

    /**
     * The command as {@link IJDWPPacket#getCommand()} gives it for these bytes.
     * @param commandSet the command set byte
     * @param command the command byte
     * @return the command set in the high and the command in the low byte
     */
    public static int getCommandPair(byte commandSet, byte command) {
        return ((commandSet & 0xFF) << 8) + (command & 0xFF);
    }

    /**
     * @param command a command as given by {@link #getCommandPair(byte, byte)}
     * @return the name as <code>CommandSet.Command</code>, or null for a command JDWP does not define
     */
    public static String getCommandName(int command) {
        return COMMANDS.get(command);
    }

    /**
     * @param errorCode a JDWP error code
     * @return the name of the error constant, or the number itself when it is unknown
     */
    public static String getErrorCode(int errorCode) {
        String name = ERRORS.get(errorCode);
        return name != null ? name : String.valueOf(errorCode);
    }

    /**
     * @param eventKind a JDWP event kind
     * @return the name of the event kind, or the number itself when it is unknown
     */
    public static String getEventKind(int eventKind) {
        String name = EVENT_KINDS.get(eventKind);
        return name != null ? name : String.valueOf(eventKind);
    }

    private JDWP() {
    }
}
