// Stand-in for the host platform: the rows of a query, read once.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    /** Whether a row is left to read with next(). */
    boolean hasNext();

    /** The next row. */
    Row next();
}
