package teltaria;

/** Options the loader reads a PyroSim or FDS file with. */
public class PyroLoadOptions {
}
