package net.sf.solvalio.args.model;

/**
 * One option as parsed from the command line: its name and its value, null when it has none.
 */
public class ParsedOption {
    private final String name;
    private final String value;

    public ParsedOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
