// Stand-in for Google Fit's DataReadResponse and its buckets (see README). It is Java, like the real
// library, so that getDataSet, null for a type that is absent, has a platform type in Kotlin: the
// code tests a bucket's answer for null and uses a response's directly.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadResponse {
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets) {
        this.dataSets = dataSets;
        this.buckets = buckets;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public List<Bucket> c() {
        return buckets;
    }

    public DataSet getDataSet(DataType type) {
        return find(dataSets, type);
    }

    static DataSet find(List<DataSet> dataSets, DataType type) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType() == type) {
                return dataSet;
            }
        }
        return null;
    }

    /** One time slice of an aggregate read: a data set for each aggregated type with points in it. */
    public static class Bucket {
        private final long startMillis;
        private final List<DataSet> dataSets;

        public Bucket(long startMillis, List<DataSet> dataSets) {
            this.startMillis = startMillis;
            this.dataSets = dataSets;
        }

        public List<DataSet> getDataSets() {
            return dataSets;
        }

        public DataSet getDataSet(DataType type) {
            return find(dataSets, type);
        }

        public long getStartTime(TimeUnit unit) {
            return unit.convert(startMillis, TimeUnit.MILLISECONDS);
        }
    }
}
