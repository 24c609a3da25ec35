package ericsson.ein.ss7.commonparts.adapter;

/* synthetic */ class AdapterTimer$1 {}
