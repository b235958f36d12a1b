// Stand-in for the OMID JS library (tests and example only): plain text that the SDK downloads
// from the media config's URL, keeps in CacheStorage and hands to every OMID ad session.
var omidStandIn = true;
