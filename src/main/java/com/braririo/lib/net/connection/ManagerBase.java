/*
 * Empty base for managers, typed by the ServiceComponent kind they hold.
 */
package com.braririo.lib.net.connection;

public abstract class ManagerBase<T extends ServiceComponent> {}
