// Stand-in for the IDE (the PHP IDE hosting the WordPress plug-in): a module of a project.
package com.intellij.openapi.module;

public interface Module {
}
