package events;

// Publishes the app's events; its caller hands it to DataCollectionSettings
public interface EventPublisher {
}
