package com.priberix.datahub.clientmodel.prototype;

import com.priberix.datahub.clientmodel.ddl.protobuf.EventBatch.DdlEvent;
import com.priberix.datahub.clientmodel.protobuf.EventBatch.Event;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the DataHub client model's EventBatchModel: a plain copy of a row-change or DDL batch. */
public class EventBatchModel {

    private String kind;
    private String source;
    private List<EventModel> events = new ArrayList<>();

    /** A row-change batch: kind "ROW", one event model per row change. */
    public static EventBatchModel from(com.priberix.datahub.clientmodel.protobuf.EventBatch.Batch batch) {
        EventBatchModel m = new EventBatchModel();
        m.kind = "ROW";
        m.source = batch.getSource();
        for (Event e : batch.getEventsList()) {
            EventModel em = new EventModel();
            em.type = e.getType().name();
            em.database = e.getDatabase();
            em.table = e.getTable();
            em.timestamp = e.getTimestamp();
            em.columns = new LinkedHashMap<>(e.getColumnsMap());
            m.events.add(em);
        }
        return m;
    }

    /** A DDL batch: kind "DDL", one event model (type "DDL") per statement. */
    public static EventBatchModel from(com.priberix.datahub.clientmodel.ddl.protobuf.EventBatch.Batch batch) {
        EventBatchModel m = new EventBatchModel();
        m.kind = "DDL";
        m.source = batch.getSource();
        for (DdlEvent e : batch.getEventsList()) {
            EventModel em = new EventModel();
            em.type = "DDL";
            em.database = e.getDatabase();
            em.table = e.getTable();
            em.timestamp = e.getTimestamp();
            em.ddl = e.getDdl();
            m.events.add(em);
        }
        return m;
    }

    public String getKind() { return kind; }
    public String getSource() { return source; }
    public List<EventModel> getEvents() { return events; }

    /** One row change or DDL statement. */
    public static class EventModel {
        private String type;
        private String database;
        private String table;
        private long timestamp;
        private Map<String, String> columns = new LinkedHashMap<>();
        private String ddl;

        public String getType() { return type; }
        public String getDatabase() { return database; }
        public String getTable() { return table; }
        public long getTimestamp() { return timestamp; }
        public Map<String, String> getColumns() { return columns; }
        public String getDdl() { return ddl; }
    }
}
