package de.zenlavia.jaipur.core
