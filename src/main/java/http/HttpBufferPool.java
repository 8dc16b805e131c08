/*
 * Lifecycle component that owns two buffer pools, one for HTTP headers and one for content.
 * doStart builds both from the configured cache and buffer types and sizes, then runs the parent
 * start, and doStop drops them. The getters return null before start and after stop. A type setter
 * takes effect only at the next start.
 */
package http;

import java.io.IOException;

import buffer.Buffers;
import buffer.BuffersFactory;
import lifecycle.StartException;

public class HttpBufferPool extends org.eclipse.jetty.util.component.a_2 implements BufferSource
{
    private Buffers headerBuffers;
    private Buffers contentBuffers;
    
    /**
     * Sizes in bytes: 16 KiB header buffers and 32 KiB content buffers, each with a 6 KiB cache
     * size.
     */
    private int headerBufferSize = 16*1024;
    private int headerCacheSize = 6*1024;
    private int contentBufferSize = 32*1024;
    private int contentCacheSize = 6*1024;
    private int maxBufferSize = 1024;
    
    private Buffers.Type headerBufferType = Buffers.Type.BYTE_ARRAY;
    private Buffers.Type headerCacheType = Buffers.Type.BYTE_ARRAY;
    private Buffers.Type contentBufferType = Buffers.Type.BYTE_ARRAY;
    private Buffers.Type contentCacheType = Buffers.Type.BYTE_ARRAY;
    
    public HttpBufferPool()
    {
    }

    @Override
    public Buffers getContentBuffers()
    {
        return contentBuffers;
    }
    
    @Override
    public Buffers getHeaderBuffers()
    {
        return headerBuffers;
    }

    public int getMaxBufferSize() {
		return maxBufferSize;
	}

    @Override
    protected void doStart() throws StartException, IOException, IllegalAccessException, InstantiationException, InterruptedException
    {
        // The pools are created before super.doStart, so they already exist when the parent start
        // runs. Each buffer type goes into two argument slots, and maxBufferSize (1024 by default)
        // goes last.
        headerBuffers=BuffersFactory.newBuffers(headerCacheType,headerCacheSize,headerBufferType,headerBufferSize,headerBufferType, getMaxBufferSize());
        contentBuffers=BuffersFactory.newBuffers(contentCacheType,contentCacheSize,contentBufferType, contentBufferSize, contentBufferType, getMaxBufferSize());
        super.doStart();
    }
    
    @Override
    protected void doStop()
    {
        // Nulling the fields lets the pools be collected; a restart builds fresh ones.
        headerBuffers=null;
        contentBuffers=null;
    }

    public void setHeaderBufferType(Buffers.Type headerBufferType)
    {
        this.headerBufferType = headerBufferType;
    }

    public void setHeaderCacheType(Buffers.Type headerCacheType)
    {
        this.headerCacheType = headerCacheType;
    }

    public void setContentBufferType(Buffers.Type contentBufferType)
    {
        this.contentBufferType = contentBufferType;
    }

    public void setContentCacheType(Buffers.Type contentCacheType)
    {
        this.contentCacheType = contentCacheType;
    }

    @Override
    public String toString()
    {
        return headerBuffers+"/"+contentBuffers;
    }
}
