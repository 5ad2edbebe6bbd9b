// Preprocessed AIDL declarations of the framework types the .aidl files use (Debian ships none).
