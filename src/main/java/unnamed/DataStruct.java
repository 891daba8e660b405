package unnamed;

import java.io.IOException;

/**
 * A record of the service's tagged binary format (see DataReader): a subclass reads its fields in
 * ascending tag order.
 */
public abstract class DataStruct {

    /**
     * Fills this record from the reader, which must be consumed in ascending tag order.
     */
    public abstract void read(DataReader reader) throws IOException;
}
