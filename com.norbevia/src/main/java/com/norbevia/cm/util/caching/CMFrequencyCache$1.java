package com.norbevia.cm.util.caching;

/* synthetic */ class CMFrequencyCache$1 {
}
