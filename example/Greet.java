/*
 * Runs a small command line program on the args API. main splits the words into --name or
 * --name=value options and plain words, then looks up the first plain word as the subcommand. The
 * setup builds the command from the remaining words and injects the options into it. A MetaCommand
 * also gets the declaration, and the program exits with the result of call. An unknown subcommand
 * or a ParseException exits with 2.
 */
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.sf.solvalio.args.api.ArgsCommand;
import net.sf.solvalio.args.api.ArgsSetup;
import net.sf.solvalio.args.api.MetaCommand;
import net.sf.solvalio.args.model.CommandlineDeclaration;
import net.sf.solvalio.args.model.ParsedOption;
import net.sf.solvalio.args.model.SubCommandDeclaration;

/**
 * An example caller of the args API: greets each name given after the greet subcommand.
 */
public class Greet implements ArgsSetup {
    /**
     * Any declared name other than help yields a Greeting in createSubCommand.
     */
    private final CommandlineDeclaration declaration = new CommandlineDeclaration(
            new SubCommandDeclaration("greet"), new SubCommandDeclaration("help"));

    public CommandlineDeclaration getDeclaration() {
        return declaration;
    }

    public ArgsCommand createSubCommand(String subcommandName, SubCommandDeclaration declaration, LinkedList<String> rest) {
        // Chooses by the declared name. rest no longer holds the subcommand word, so greet Ann Bob
        // gives a Greeting over [Ann, Bob].
        return "help".equals(declaration.getName()) ? new Help() : new Greeting(rest);
    }

    public void injectOptions(ArgsCommand command, List<ParsedOption> cmdline, String subcommandName) throws ParseException {
        for (ParsedOption option : cmdline) {
            // Only --greeting=value on a Greeting passes; help --greeting=Hi or a bare --greeting
            // fails. If the option is given twice, the last value wins.
            if (!(command instanceof Greeting) || !"greeting".equals(option.getName()) || option.getValue() == null) {
                throw new ParseException(subcommandName + " does not take --" + option.getName(), 0);
            }
            ((Greeting) command).greeting = option.getValue();
        }
    }

    /**
     * Greets each of its names.
     */
    static class Greeting implements ArgsCommand {
        private final List<String> names;
        /**
         * injectOptions replaces this, and main calls it before call.
         */
        private String greeting = "Hello";

        Greeting(List<String> names) {
            this.names = names;
        }

        public Integer call() {
            for (String name : names) {
                System.out.println(greeting + ", " + name + "!");
            }
            return 0;
        }
    }

    /**
     * Prints the names of the declared subcommands.
     */
    static class Help implements MetaCommand {
        private CommandlineDeclaration declaration;

        /**
         * main sets this before call, which reads it.
         */
        public void setDeclaration(CommandlineDeclaration declaration) {
            this.declaration = declaration;
        }

        public Integer call() {
            for (SubCommandDeclaration subCommand : declaration.getSubCommands()) {
                System.out.println(subCommand.getName());
            }
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        ArgsSetup setup = new Greet();
        List<ParsedOption> options = new ArrayList<ParsedOption>();
        LinkedList<String> rest = new LinkedList<String>();
        for (String arg : args) {
            // For --greeting=Hi, eq is 10, giving the name greeting and the value Hi. Only the
            // first = splits, so --a=b=c has the value b=c. Words without a leading -- go to rest
            // even if they hold =.
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--")) {
                rest.add(arg);
            } else if (eq < 0) {
                options.add(new ParsedOption(arg.substring(2), null));
            } else {
                options.add(new ParsedOption(arg.substring(2, eq), arg.substring(eq + 1)));
            }
        }
        // With no plain word this is null, getSubCommand matches nothing, and the message prints
        // null.
        String name = rest.poll();
        SubCommandDeclaration subCommand = setup.getDeclaration().getSubCommand(name);
        if (subCommand == null) {
            System.err.println("unknown subcommand: " + name + " (try help)");
            System.exit(2);
        }
        try {
            ArgsCommand command = setup.createSubCommand(name, subCommand, rest);
            setup.injectOptions(command, options, name);
            // Done after injection, so Greeting never receives the declaration.
            if (command instanceof MetaCommand) {
                ((MetaCommand) command).setDeclaration(setup.getDeclaration());
            }
            System.exit(command.call());
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
    }
}
