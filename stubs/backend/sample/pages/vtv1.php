vtv1-live
