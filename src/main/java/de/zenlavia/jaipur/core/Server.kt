package de.zenlavia.jaipur.core

/** Die Adresse des Servers. */
object Server {
    /**
     * Holds no trailing slash; anything appended needs its own leading one.
     */
    const val BASE = "https://jaipur.example"
}
