package com.sap.rdebug.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Tests ClassicArgument.parse, which sets the public static options declared in a given subclass
 * from an argument array, and the ways it refuses bad input or bad declarations.
 */
class ClassicArgumentTest {

    /**
     * Two options that take a value and one plain flag, each a public static constant that parse
     * can find in this class.
     */
    public static class Options extends ClassicArgument {
        public static final Options HOST = new Options("-host", true);
        public static final Options PORT = new Options("-port", true);
        public static final Options VERBOSE = new Options("-verbose", false);

        Options(String name, boolean hasValue) {
            super(name, hasValue);
        }
    }

    /**
     * Declares the name "-same" twice, so that parse fails on the class itself whatever the
     * arguments.
     */
    public static class Twice extends ClassicArgument {
        public static final Twice ONE = new Twice("-same");
        public static final Twice TWO = new Twice("-same");

        Twice(String name) {
            super(name, false);
        }
    }

    @Test
    void parseSetsOptionsAndTheirValues() {
        // The word "other", which is no option, does not stop parsing; "-host" takes "h" as its
        // value.
        ClassicArgument.parse(new String[] {"-host", "h", "other", "-verbose"}, Options.class);
        assertTrue(Options.HOST.isSet());
        assertEquals("h", Options.HOST.getValue());
        assertTrue(Options.VERBOSE.isSet());
    }

    @Test
    void parseRefusesMissingOrClashingValuesAndOptionsDefinedTwice() {
        // A value-taking option at the end has no value, and one followed by another option name
        // is a name clash; both are IllegalArgumentExceptions.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> ClassicArgument.parse(new String[] {"-port"}, Options.class)).getMessage().contains("Value not present"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> ClassicArgument.parse(new String[] {"-port", "-host"}, Options.class)).getMessage().contains("Name clash"));
        IllegalArgumentException twice = assertThrows(IllegalArgumentException.class,
                () -> ClassicArgument.parse(new String[0], Twice.class));
        // The duplicate declaration is reported as the cause of the IllegalArgumentException, with
        // the duplicated name in its message.
        assertTrue(twice.getCause().getMessage().contains("defines option twice: -same"));
        // An option name without a leading dash is refused already by the constructor.
        assertThrows(IllegalArgumentException.class, () -> new Options("host", true));
    }
}
