/*
 * Supplies the buffer pools for message headers and for message content.
 */
package http;

import buffer.Buffers;

public interface BufferSource
{
	public Buffers getContentBuffers();
    public Buffers getHeaderBuffers();
}
