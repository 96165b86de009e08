-- Run after OsmImport and before OsmWayResolve: Chunk accepts a box only when the planner joins
-- osm_way and osm_node by a Nested Loop, which it picks only with these indexes and fresh
-- statistics.
CREATE INDEX IF NOT EXISTS osm_node_geom_idx ON osm_node USING gist (geom);
CREATE INDEX IF NOT EXISTS osm_way_firstnode_idx ON osm_way (firstnode);
ANALYZE osm_node;
ANALYZE osm_way;
