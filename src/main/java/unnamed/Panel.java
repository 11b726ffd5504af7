package unnamed;

// A panel the server opens; PanelScreen shows the text of its own type, not the panel's
public final class Panel
{
}
