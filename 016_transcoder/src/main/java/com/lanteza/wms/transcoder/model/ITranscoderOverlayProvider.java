package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * Overlays keyed by an integer id are added or cleared, and then taken in one batch, as a map, by
 * getAndClearPendingOverlays.
 */
public interface ITranscoderOverlayProvider
{
	public abstract void addOverlay(int overlayID, TranscoderVideoOverlayFrame overlayFrame);
	public abstract void clearOverlay(int overlayID);
	public abstract boolean isOverlayAvailable();
	public abstract Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
