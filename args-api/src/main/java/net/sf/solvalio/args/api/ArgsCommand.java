package net.sf.solvalio.args.api;

import java.util.concurrent.Callable;

/**
 * A command that is run after the command line has been parsed.
 */
public interface ArgsCommand extends Callable<Integer> {

}
