package net.sf.solvalio.args.model;

/**
 * One subcommand that a command line declares.
 */
public class SubCommandDeclaration {
    private final String name;

    public SubCommandDeclaration(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
