/*
 * Stand-in for com.syvotia.swing.demo.datagrid.DataGridDemo of the JComponentPack library:
 * its presence marks a 3.0 library (MainPanel.isVersion3_0).
 */
package com.syvotia.swing.demo.datagrid;

public class DataGridDemo {
}
