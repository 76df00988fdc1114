package net.sf.solvalio.args.model;

import java.util.Arrays;
import java.util.List;

/**
 * The subcommands that a command line declares.
 */
public class CommandlineDeclaration {
    private final List<SubCommandDeclaration> subCommands;

    public CommandlineDeclaration(SubCommandDeclaration... subCommands) {
        this.subCommands = Arrays.asList(subCommands);
    }

    /**
     * Returns the declared subcommand with the given name, or null when there is none.
     */
    public SubCommandDeclaration getSubCommand(String name) {
        for (SubCommandDeclaration subCommand : subCommands) {
            if (subCommand.getName().equals(name)) {
                return subCommand;
            }
        }
        return null;
    }

    public List<SubCommandDeclaration> getSubCommands() {
        return subCommands;
    }
}
