/*
 * Declares the setup contract for a command line: it exposes the declaration, builds a sub-command
 * from a name, its declaration and the remaining arguments, and injects parsed options into a
 * command, with parse errors signalled as ParseException.
 */
package net.sf.solvalio.args.api;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import net.sf.solvalio.args.model.CommandlineDeclaration;
import net.sf.solvalio.args.model.ParsedOption;
import net.sf.solvalio.args.model.SubCommandDeclaration;

public interface ArgsSetup {
    CommandlineDeclaration getDeclaration();

    ArgsCommand createSubCommand(String subcommandName, SubCommandDeclaration declaration, LinkedList<String> rest)
            throws ParseException;

    void injectOptions(ArgsCommand command, List<ParsedOption> cmdline, String subcommandName) throws ParseException;
}
