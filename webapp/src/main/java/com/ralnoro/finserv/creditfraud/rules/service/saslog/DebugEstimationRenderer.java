/*
 * Shows each DEBUG_ESTIMATION line picked by SasLogHtmlRenderer.getRenderer as gray text.
 */
package com.ralnoro.finserv.creditfraud.rules.service.saslog;

/**
 * Renders DebugEstimation log lines.
 */
public class DebugEstimationRenderer extends LogLineRenderer {

   DebugEstimationRenderer(final SasLog.LogLine line) {
      super(line);
   }

   @Override
   LogLineRenderer.Color getColor() {
      return LogLineRenderer.Color.GRAY;
   }

   @Override
   String render() {
      // colorIt takes its tint from getColor above.
      return colorIt();
   }
}
