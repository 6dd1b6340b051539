package com.e1c.g5rt.appliedobjects.push.common;

/**
 * Sound that is not a sound file name. The payload builders send its text as the sound.
 */
public enum SoundAlert
{
	NONE("no_sound"), //$NON-NLS-1$
	DEFAULT("default"); //$NON-NLS-1$

	private final String text;

	private SoundAlert(final String text)
	{
		this.text = text;
	}

	@Override
	public String toString()
	{
		return this.text;
	}
}
