package com.norbevia.perfMonitor.impl;
