package com.aliasi.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>TextAccumulatorHandler</code> is a SAX event
 * handler that accumulates the text of an XML document in
 * a buffer, ignoring all tags and attributes.
 *
 * <P>This class may be sub-classed to override any of 
 * the methods of the superclass <code>DefaultHandler</code>.
 */
public class TextAccumulatorHandler extends DefaultHandler {

    private int mMinBufLength;
    private StringBuilder mBuf;

    public TextAccumulatorHandler() {
	this(128);
    }

    /**
     * minBufLength is only the starting capacity; the buffer grows as text arrives, and reset
     * returns it to this capacity.
     */
    public TextAccumulatorHandler(int minBufLength) {
	mMinBufLength = minBufLength;
	mBuf = new StringBuilder(mMinBufLength);
    }

    public void reset() {
	mBuf = new StringBuilder(mMinBufLength);
    }

    /**
     * Starts the collection of a document. 
     * This method simply resets the buffer for the
     * contents of the document.
     */    
    public void startDocument() {
	// Starting each parse with a new buffer keeps a reused handler from joining the text of
	// several documents.
	reset();
    }

    /**
     * Adds the specified characters to the buffer.
     */
    public void characters(char[] cs, int start, int length) {
	if (mBuf != null)
	    mBuf.append(cs,start,length);
    }

    /** 
     * Returns the text collected in this handler.
     */
    public String getText() {
	// Holds every character reported since the last reset, including whitespace between tags.
	return mBuf.toString();
    }

    /**
     * Returns the text collected in this handler.
     * See <code>getText()</code>.
     */
    public String toString() {
	return getText();
    }

}
