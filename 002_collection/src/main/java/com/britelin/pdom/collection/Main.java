package com.britelin.pdom.collection;

/**
 * Start class of the collection command line; see CollectionCli for the commands.
 */
public class Main {

  public static void main(String[] args) {
    // The exit status is always 0, whatever the command did.
    CollectionCli.run(args);
    // the progress threads of a command sleep between reports; they must not keep the VM alive
    System.exit(0);
  }
}
