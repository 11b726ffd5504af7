package unnamed;

// A panel the server opens; PanelScreen shows its text
public final class Panel
{
}
