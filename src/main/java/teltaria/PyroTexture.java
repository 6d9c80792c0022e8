package teltaria;

import java.awt.Color;

public class PyroTexture {

	public enum Mode {
		MODULATE, REPLACE, DECAL, BLEND;
	}

	public enum Wrap {
		CLAMP, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT;
	}

	public PyroTexture(String filename, String uvset, Mode mode, Wrap wrapS, Wrap wrapT, Color borderColor, byte[] data) {
		this.filename = filename;
		this.uvset = uvset;
		this.data = data;
		this.mode = mode;
		this.wrap = wrapS;
		this.wrapS = wrapS;
		this.wrapT = wrapT;
		this.borderColor = borderColor;
	}

	public final String filename;
	public final String uvset;
	public final byte[] data;
	public final Mode mode;
	@Deprecated
	public final Wrap wrap;
	public final Wrap wrapS;
	public final Wrap wrapT;
	public final Color borderColor;

}
