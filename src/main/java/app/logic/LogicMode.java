/*
 * Detector logic modes, with Unknown as the last constant.
 */
package app.logic;

/**
 * The detector's logic mode. The ordinal is stored (Parcel, database, JSON as ordinal + 1), so the
 * order stays fixed.
 */
public enum LogicMode {
    AllBogeysKKa,
    LogicKa,
    AdvancedLogic,
    Unknown
}
