// Stand-in for the outside image loader's task order under the name this app calls; the loader
// reads it as universal-image-loader's QueueProcessingType.
package com.d.a.b.a;

public enum g {
	FIFO, LIFO
}
