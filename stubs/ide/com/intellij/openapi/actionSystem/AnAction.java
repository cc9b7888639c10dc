// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): an action a user can invoke.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
}
