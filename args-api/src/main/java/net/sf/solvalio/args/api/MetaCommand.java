/*
 * A command that can also be given the command-line declaration through a setter.
 */
package net.sf.solvalio.args.api;

import net.sf.solvalio.args.model.CommandlineDeclaration;

public interface MetaCommand extends ArgsCommand {
    void setDeclaration(CommandlineDeclaration declaration);
}
