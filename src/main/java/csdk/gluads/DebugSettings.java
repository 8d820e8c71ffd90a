package csdk.gluads;

/** Passed through to the networks; the adapters here do not read it. */
public class DebugSettings {
}
