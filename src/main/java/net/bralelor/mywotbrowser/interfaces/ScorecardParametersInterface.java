/*
 * Marker interface that declares no methods of its own.
 */
package net.bralelor.mywotbrowser.interfaces;

public interface ScorecardParametersInterface {
}
