package unnamed;

/**
 * The settings a recording screen is created with; the selfie video screen records with the
 * camera view's own video size, so it has none of its own.
 */
public class VideoConfig {
}
